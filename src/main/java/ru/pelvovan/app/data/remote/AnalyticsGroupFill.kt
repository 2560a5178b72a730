/*
 * Serializable group seat counts; fields missing from input decode to their declared defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsGroupFill(
    val id: String = "", val name: String = "",
    val capacity: Int = 0, val enrolled: Int = 0, val free: Int = 0,
    val coach: String? = null,
)
