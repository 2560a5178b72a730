/*
 * Kotlinx-serializable list of SupportThread items plus a count read from the waiting_total key.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportThreadList(
    val items: List<SupportThread> = emptyList(),
    @SerialName("waiting_total") val waitingTotal: Int = 0,
)
