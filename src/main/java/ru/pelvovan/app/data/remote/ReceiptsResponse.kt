/*
 * Serializable payload of receipt items and month statuses; either list becomes empty when its
 * field is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptsResponse(
    val items: List<ReceiptItem> = emptyList(),
    val months: List<MonthStatus> = emptyList(),
)
