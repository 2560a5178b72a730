/*
 * Serializable record of three integer counts; any field missing from decoded input falls back to
 * zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsRegister(
    val sessions: Int = 0,
    val unmarked: Int = 0,
    val kids: Int = 0,
)
