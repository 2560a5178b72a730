/*
 * Holds a serializable result whose fields all have defaults, so keys missing from decoded input
 * become true, empty or zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HistoryCleared(
    val ok: Boolean = true,
    val athlete: String = "",
    val visits: Int = 0,
    val awards: Int = 0,
    val certificates: Int = 0,
    val payments: Int = 0,
    val subscriptions: Int = 0,
)
