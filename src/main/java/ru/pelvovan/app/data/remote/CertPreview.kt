package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Предпросмотр перерасчёта по справке. */
@Serializable data class CertPreview(
    @SerialName("sick_rules") val sickRules: Int? = null,
    val lessons: Int = 0,
    val amount: Int = 0,
    val months: List<SickMonthPart>? = null,                         // разбивка по месяцам
    @SerialName("mon_fri") val monFri: Boolean? = null,
    @SerialName("mon_fri_groups") val monFriGroups: List<String>? = null,
    val allowed: List<String>? = null,
    val recommended: String? = null,
    @SerialName("recommended_reason") val recommendedReason: String? = null,
    @SerialName("restore_limit") val restoreLimit: Int? = null,
    @SerialName("target_month") val targetMonth: String? = null,
    @SerialName("nothing_reason") val nothingReason: String? = null,
    val future: Int? = null,
    @SerialName("recalc_blocked_reason") val recalcBlockedReason: String? = null,
    val month: String? = null,
    val billed: Int? = null,
    val after: Int? = null,
    val reason: String? = null,
    val rule: String? = null,
    @SerialName("recalc_allowed") val recalcAllowed: Boolean? = null,
    @SerialName("recalc_min") val recalcMin: Int? = null,
    @SerialName("recalc_lessons") val recalcLessons: Int? = null,
    @SerialName("recalc_amount") val recalcAmount: Int? = null,
    val cells: SickCells? = null,
    val manual: Boolean? = null,
    @SerialName("manual_receipts") val manualReceipts: List<SickReceiptChange>? = null,
    @SerialName("by_hand_refusal") val byHandRefusal: String? = null,
    @SerialName("by_hand_receipts") val byHandReceipts: List<SickReceiptChange>? = null,
)
