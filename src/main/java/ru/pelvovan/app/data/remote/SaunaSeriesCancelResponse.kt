/*
 * Decoded reply to cancelling a sauna series; canceled falls back to 0 when the JSON omits it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaSeriesCancelResponse(
    val canceled: Int = 0,
)
