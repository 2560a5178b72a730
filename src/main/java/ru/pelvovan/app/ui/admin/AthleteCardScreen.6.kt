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

private fun archivedOn(value: String): String {
    val year = poolDate(value)?.take(4)
    return formatDate(value) + if (year != null && year != today().take(4)) " $year" else ""
}

@Composable
fun CardMonthRows(card: AthleteCard, month: ClientMonth, onReview: Boolean, quiet: Boolean = false) {
    val monthStart = month.month + "-01"
    // Dates are compared as ISO "YYYY-MM-DD" strings, so "-31" is a safe upper bound for any
    // month. "2024-02-31" still sorts after "2024-02-29".
    val monthEnd = month.month + "-31"
    // Takes the latest end date among non-canceled subscriptions that overlap the month. It is
    // null when none overlap.
    val lastSubEndsText = card.subscriptions
        .filter { it.status != "canceled" && it.validFrom <= monthEnd && it.validTo >= monthStart }
        .maxOfOrNull { it.validTo }
    Column(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) { SectionKicker(monthTitle(monthStart)) }
        LabeledRow("Посещения", visitsText(month))
        LabeledRow("Оплата", payText(month, lastSubEndsText, onReview), valueColor = if (payBad(month) && !quiet) Magenta700 else Ink)
        // A null certRequired counts as required. quiet turns off the highlight but keeps the
        // text.
        LabeledRow("Справка", certMonthText(month), valueColor = if (month.certState != "valid" && month.certRequired != false && !quiet) Magenta700 else Ink)
    }
}
@Composable
private fun TransferDialog(
    athlete: String, current: String?, birthYear: Int?, groups: List<Group>,
    onPick: (Group) -> Unit, onClose: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Группы по возрасту атлета наверху, остальные ниже.
    val fits = remember(birthYear) { { g: Group -> birthYear != null && g.birthYears?.contains(birthYear) == true } }
    val options = groups
        .filter { it.active && it.id != current }
        .filter { query.isBlank() || containsFolded(it.name, query) || containsFolded(it.coachName ?: "", query) }
        .sortedWith { a, b -> fits(b).compareTo(fits(a)) }
    PoolDialog(
        title = if (current == null) "В какую группу" else "Перевести в группу",
        onDismiss = onClose,
        buttons = { PoolButton("Закрыть", onClose, variant = PoolButtonVariant.Secondary) },
    ) { transferDialogBody(athlete, birthYear, query, { query = it }, options, groups, onPick, fits) }
}

@Composable
private fun ColumnScope.transferDialogBody(
    athlete: String, birthYear: Int?, query: String, onQuery: (String) -> Unit,
    options: List<Group>, groups: List<Group>, onPick: (Group) -> Unit, fits: (Group) -> Boolean,
) {
    SectionKicker(athlete)
    if (birthYear == null) SectionKicker("Дата рождения не указана — возраст не учтён (можно в карточке)")
    // Checks every active group, not the query-filtered options. Typing a search therefore never
    // switches between the two layouts.
    val anyFits = birthYear != null && groups.any { it.active && fits(it) }
    if (anyFits) {
        SectionKicker("Подходят по возрасту:")
        options.filter(fits).forEach { g -> LabeledRow(g.name, "это группа атлета по возрасту", onClick = { onPick(g) }) }
        SectionKicker("Все группы:")
        PoolSearch(query, onQuery, placeholder = "Поиск группы или тренера")
        options.filter { !fits(it) }.forEach { g -> LabeledRow(g.name, g.coachName ?: "", onClick = { onPick(g) }) }
    } else {
        PoolSearch(query, onQuery, placeholder = "Поиск группы или тренера")
        options.forEach { g -> LabeledRow(g.name, g.coachName ?: "", onClick = { onPick(g) }) }
        if (options.isEmpty()) SectionKicker(if (birthYear != null) "Нет подходящей по возрасту группы" else "Нет доступных групп")
    }
}

private fun visitsText(m: ClientMonth): String {
    val bound = m.sessionsLimit
    val left = m.sessionsLeft
    if (bound == null || left == null) return "Абонемент активен"
    // Negative balances also read as the limit being used up.
    if (left <= 0) return "Лимит исчерпан"
    if (left == 1) return "Остался 1 день"
    // 2 to 4 take "дня", and every count from 5 takes "дней".
    if (left in 2..4) return "Осталось $left дня"
    return "Осталось $left дней"
}
private fun payText(m: ClientMonth, subTo: String?, onReview: Boolean): String {
    // Полная сумма за месяц платежом спорта не покрыта — остаток просим
    // доплатить, и это важнее «на проверке»/«оплачен».
    if (m.amount != null && m.monthlyAmount != null && m.amount < m.monthlyAmount)
        return "Надо доплатить ${poolMoney(m.monthlyAmount - m.amount)} · всего ${poolMoney(m.amount)}"
    if (m.amount != null && m.monthlyAmount == null) return "Нет активного абонемента"
    return when {
        onReview -> "На проверке"
        m.payState == "paid" -> {
            val amt = m.amount ?: 0.0
            val from = subTo?.let { " · хватает до ${formatDate(it)}" } ?: ""
            "Оплачен${if (amt > 0) " ${poolMoney(amt)}" else ""}$from"
        }
        // nextDueDate must be "YYYY-MM-DD". "2024-03-15" renders as "15.03", and a shorter string
        // throws.
        m.payState == "overdue" && m.nextDueDate != null ->
            "Просрочен ${m.nextDueDate.takeLast(2)}.${m.nextDueDate.substring(5, 7)}"
        else -> "Ждёт оплаты${if (m.nextDueDate != null) " · со ${m.nextDueDate.takeLast(2)}.${m.nextDueDate.substring(5, 7)}" else ""}"
    }
}
/**
 * && binds tighter than ||. A paid amount with no plan or below the plan is bad, and so is any
 * plan not marked "paid".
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
