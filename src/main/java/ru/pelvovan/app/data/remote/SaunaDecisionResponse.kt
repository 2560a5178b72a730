/*
 * Decodes a serialized reply into three optional strings; any missing field stays null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaDecisionResponse(
    val mailed: String? = null,
    val message: String? = null,
    val phone: String? = null,
)
