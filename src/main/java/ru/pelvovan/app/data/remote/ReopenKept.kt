/*
 * Serializable record of period, reason and optional text; missing fields decode as empty strings
 * or null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReopenKept(
    val period: String = "",
    val why: String = "",
    val text: String? = null
)
