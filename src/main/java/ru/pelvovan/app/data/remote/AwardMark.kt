/*
 * Serializable record: kind is required; reason, tier and note may be omitted from input and then
 * default to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AwardMark(
    val kind: String,
    val reason: String? = null,
    val tier: String? = null,
    val note: String? = null,
)
