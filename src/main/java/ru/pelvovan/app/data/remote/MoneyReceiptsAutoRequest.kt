/*
 * Holds a single boolean that kotlinx.serialization writes as a field named enabled.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyReceiptsAutoRequest(
    val enabled: Boolean,
)
