/*
 * Describes one given award as a serializable record.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only kind is required; missing fields decode as null or false.
 */
@Serializable
data class AwardGiven(
    val kind: String,
    val reason: String? = null,
    val tier: String? = null,
    val note: String? = null,
    val id: String? = null,
    val spent: Boolean = false,
)
