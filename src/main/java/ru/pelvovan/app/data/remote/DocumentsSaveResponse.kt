package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ответ на сохранение документов: changed — изменённые документы, kept — оставшиеся без
 *  изменений, phone_mismatch — несовпадение телефона, receipts_rebuilt — id пересобранных
 *  чеков, updated_at — время обновления. */
@Serializable
data class DocumentsSaveResponse(
    val changed: Map<String, AnketaChange> = emptyMap(),
    val kept: Map<String, AnketaKept> = emptyMap(),
    @SerialName("phone_mismatch") val phoneMismatch: String? = null,
    @SerialName("receipts_rebuilt") val receiptsRebuilt: List<String> = emptyList(),
    @SerialName("updated_at") val updatedAt: String? = null,
)
