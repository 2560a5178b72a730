/*
 * Turns one ClientMonth into short Russian status lines for remaining visits, payment and
 * certificate, plus a flag for payment trouble. Each helper is a pure function of the month's
 * fields; payText also takes a subscription end date and a review flag.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.poolDate
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.ClientMonth
import ru.pelvovan.app.data.remote.Group

/**
 * A null limit or remaining count leaves no number to show, so a generic active message is
 * returned.
 */
private fun visitsText(m: ClientMonth): String {
    val bound = m.sessionsLimit
    val left = m.sessionsLeft
    if (bound == null || left == null) return "Абонемент активен"
    if (left <= 0) return "Лимит исчерпан"
    // Counts ending in 1, except those ending in 11, take the singular, so 21 does, while 11 falls
    // through to "дней".
    if (left % 10 == 1 && left % 100 != 11) return "Остался $left день"
    // Counts ending in 2 to 4 (but not 12 to 14) take "дня", and the rest take "дней".
    if (left % 10 in 2..4 && left % 100 !in 12..14) return "Осталось $left дня"
    return "Осталось $left дней"
}
private fun payText(m: ClientMonth, subTo: String?, onReview: Boolean): String {
    // Полная сумма за месяц платежом спорта не покрыта — остаток просим
    // доплатить, и это важнее «на проверке»/«оплачен».
    if (m.amount != null && m.monthlyAmount != null && m.amount < m.monthlyAmount)
        // With monthlyAmount 3000 and amount 1000, a shortfall of 2000 is passed to poolMoney.
        return "Надо доплатить ${poolMoney(m.monthlyAmount - m.amount)} · всего ${poolMoney(m.amount)}"
    if (m.amount != null && m.monthlyAmount == null) return "Нет активного абонемента"
    return when {
        onReview -> "На проверке"
        m.payState == "paid" -> {
            // A paid month with a null or zero amount shows "Оплачен" without a sum.
            val amt = m.amount ?: 0.0
            val from = subTo?.let { " · хватает до ${formatDate(it)}" } ?: ""
            "Оплачен${if (amt > 0) " ${poolMoney(amt)}" else ""}$from"
        }
        m.payState == "overdue" && m.nextDueDate != null ->
            "Просрочен ${m.nextDueDate.takeLast(2)}.${m.nextDueDate.substring(5, 7)}"
        else -> "Ждёт оплаты${if (m.nextDueDate != null) " · со ${m.nextDueDate.takeLast(2)}.${m.nextDueDate.substring(5, 7)}" else ""}"
    }
}
/**
 * && binds tighter than ||. The result is true for an amount with no monthly price or one below
 * it. It is also true for any month with a price whose payState isn't "paid".
 */
private fun payBad(m: ClientMonth): Boolean = m.amount != null && (m.monthlyAmount == null || m.amount < m.monthlyAmount) ||
    (m.monthlyAmount != null && m.payState != "paid")
private fun certMonthText(m: ClientMonth): String = when (m.certState) {
    "valid" -> if (m.certRequired == false) "Был нужен и принесён${if (m.certUntil != null) " · до ${m.certUntil.take(7).replace("-", ".")}" else ""}" else "Принесён" + (m.certUntil?.let { " · до ${formatDate(it)}" } ?: "")
    "absent" -> "Нет"
    "expired" -> "Истёк${m.certUntil?.let { " ${formatDate(it)}" } ?: ""}"
    "invalid" -> "Не действует${m.certBadReason?.let { " · $it" } ?: ""}"
    "reviewing" -> "На проверке"
    else -> "—"
}
