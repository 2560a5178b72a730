/*
 * Serializable record of one month's active and churned counts, each defaulting to zero when
 * absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChurnMonth(
    val month: String = "",
    val active: Int = 0,
    val churned: Int = 0,
)
