package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Divider
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.data.remote.ClientMonth

/** Визиты в месяце: «3 из 5», текущий — со словом, текущий без посещений — «ещё не ходил», без занятий — прочерк. */
private fun visitsText(month: ClientMonth): String = when {
    // This check runs first, so a month with no sessions shows a dash even while it is current.
    month.held == 0 -> "—"
    month.attended == 0 && month.current -> "ещё не ходил"
    else -> "${month.attended} из ${month.held}" +
        if (month.current) " · месяц идёт" else ""
}

/** Оплата в месяце: оплачено — с датой и суммой; квитанция ждёт — с суммой; абонемент истёк — с датой и суммой;
 *  иначе — сумма квитанции или «оплата не начата». Спор отмечается всегда, чек на проверке — кроме оплаченного. */
private fun payText(month: ClientMonth, subTo: String?, onReview: Boolean): String {
    val dispute = if (month.disputeOpen) " · оспорена" else ""
    val review = if (onReview) " · чек на проверке" else ""
    if (month.paidStatus == "paid") {
        // The first element is never null; listOfNotNull only drops a missing paid amount. The
        // review note is never added here.
        val parts = listOfNotNull(
            month.paidOn?.let { "оплачено ${it.formatDate()}" } ?: "оплачено",
            month.paidAmount?.let(::money),
        )
        return parts.joinToString(" · ") + dispute
    }
    if (month.paidStatus == "waiting") {
        // The trailing space sits inside the amount, so a missing sum gives "квитанция ждёт
        // оплаты" with no double space.
        val amount = month.billed?.let { "${money(it)} " } ?: ""
        return "квитанция $amount" + "ждёт оплаты" + dispute + review
    }
    if (month.paidStatus == "expired") {
        val until = subTo?.let { " ${it.formatDate()}" } ?: ""
        val amount = month.billed?.let { " · квитанция ${money(it)}" } ?: ""
        return "абонемент истёк" + until + amount + dispute + review
    }
    // Reached for any other status, null included.
    val amount = month.billed?.let { "квитанция ${money(it)}" } ?: "оплата не начата"
    return amount + dispute + review
}

/**
 * Any status other than "paid", including null or an unknown value, counts as bad, and so does a
 * paid month with an open dispute.
 */
private fun payBad(month: ClientMonth): Boolean =
    month.paidStatus != "paid" || month.disputeOpen

/** Справка в месяце: если справка не действует и не требуется — «не нужен (12+)». */
private fun certMonthText(month: ClientMonth): String {
    // valid — по факту справки, даже если она не обязательна.
    if (month.certState == "valid" || month.certRequired != false)
        return certMonthStateText(month)
    return "энтеробиоз не нужен (12+)"
}

private fun certMonthStateText(month: ClientMonth): String = when (month.certState) {
    "valid" -> month.certValidTo
        ?.let { "энтеробиоз до ${it.formatDate()}" } ?: "энтеробиоз в порядке"
    "expired" -> month.certValidTo
        ?.let { "справка истекла ${it.formatDate()}" } ?: "справка истекла"
    else -> "справки нет"
}

/** Маленькая квадратная кнопка-иконка с рамкой. */
@Composable
private fun SquareIconButton(
    resource: DrawableResource,
    description: String,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(PoolCornerSmall)
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(shape)
            .border(1.dp, Divider, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painterResource(resource),
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = Ink,
        )
    }
}
