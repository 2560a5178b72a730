/*
 * Holds a decoded JSON reply describing a review's outcome, granted count, expiry date and
 * optional recalculation details.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional: a missing
 * key yields true for ok, zero for the two counts, false for confirmed and null elsewhere.
 * SerialName maps the snake_case JSON keys to these property names.
 */
@Serializable
data class ReviewResult(
    val ok: Boolean = true,
    val outcome: String? = null,
    @SerialName("makeup_granted") val makeupGranted: Int = 0,
    @SerialName("expires_on") val expiresOn: String? = null,
    val recalc: RecalcDone? = null,
    val confirmed: Boolean = false,
    @SerialName("nothing_reason") val nothingReason: String? = null,
    @SerialName("fell_back") val fellBack: FellBack? = null,
    @SerialName("lessons_repaired") val lessonsRepaired: Int = 0,
    @SerialName("recalc_canceled") val recalcCanceled: RecalcMoney? = null,
    @SerialName("recalc_kept") val recalcKept: RecalcMoney? = null,
    @SerialName("recalc_manual") val recalcManual: RecalcManual? = null,
    @SerialName("recalc_receipts") val recalcReceipts: List<SickReceiptChange>? = null,
)
