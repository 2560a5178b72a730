/*
 * Holds four integer counts decoded with kotlinx.serialization, each zero when its key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsFamily(
    val first: Int = 0,
    val second: Int = 0,
    val third: Int = 0,
    val families: Int = 0,
)
