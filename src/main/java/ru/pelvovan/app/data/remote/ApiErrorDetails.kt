/*
 * Error code, message and raw JSON details; missing fields decode to defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiErrorDetails(
    val code: String = "",
    val message: String = "",
    val details: JsonElement? = null,
)
