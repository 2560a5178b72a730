package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ сервиса на reopen-action.
 */
@Serializable
data class ReopenResult(
    val ok: Boolean = true,
    val status: String = "pending",
    @SerialName("was_status") val wasStatus: String? = null,
    val period: String = "",
    val receipts: ReopenReceipts? = null,
    val message: ReopenMessage? = null,
    val toast: String? = null,
) {
    /** Оставленные чеки, кроме тех, у которых why == "gone". */
    val leftToCheck: List<ReopenKept>
        get() = receipts?.kept.orEmpty().filter { it.why != "gone" }
}
