/*
 * Builds the owner's analytics screen as one LazyColumn. The header holds the part switcher and,
 * for every part except «Сегодня», month stepping, while one LazyListScope builder per part
 * appends the body. OwnerAnalyticsViewModel owns the selected part, month, per-part data, loading
 * flag and error. The screen only reads that state and calls load, shiftMonth and the
 * part-selection callback. The builders share a two-column KPI grid whose number colour comes from
 * a tone, a titled card with a figure, optional lines and tags, and fraction bars from share,
 * which returns 0 for a zero whole.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.CertChip
import ru.pelvovan.app.core.design.Cyan200
import ru.pelvovan.app.core.design.Cyan400
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta300
import ru.pelvovan.app.core.design.Magenta500
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral400
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ThinProgressBar
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatDay
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.months
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AnalyticsClub
import ru.pelvovan.app.data.remote.AnalyticsCoach
import ru.pelvovan.app.data.remote.AnalyticsCoaches
import ru.pelvovan.app.data.remote.AnalyticsMix
import ru.pelvovan.app.data.remote.AnalyticsMixRow
import ru.pelvovan.app.data.remote.AnalyticsMoney
import ru.pelvovan.app.data.remote.AnalyticsSource
import ru.pelvovan.app.data.remote.AnalyticsToday
import ru.pelvovan.app.data.remote.AnalyticsUsage
import ru.pelvovan.app.data.remote.UsageCounts
import ru.pelvovan.app.ui.admin.kindShort

/**
 * Аналитика владельца: «Сегодня» (долги, выписка, заявки, справки, ведомости),
 * «Деньги», «Клуб» и «Тренеры» за выбранный месяц.
 */
@Composable
fun OwnerAnalyticsScreen(viewModel: OwnerAnalyticsViewModel, onBack: () -> Unit) {
    // Lifecycle-aware collection, so the state flow is read only while the screen is at least
    // STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Both callback objects are created once per view model, so PoolRefreshBox, ErrorState and
    // PoolSegment get the same instances across recompositions.
    val reload = remember(viewModel) { LoadAnalytics(viewModel) }
    val select = remember(viewModel) { SelectAnalyticsPart(viewModel) }
    // The view model loads nothing by itself: each opening of the screen loads the chosen part.
    LaunchedEffect(viewModel) { viewModel.load() }

    // Every part keeps its own data, so switching back shows the last figures while they reload.
    val shown = when (state.part) {
        AnalyticsPart.Today -> state.today != null
        AnalyticsPart.Money -> state.money != null
        AnalyticsPart.Club -> state.club != null
        AnalyticsPart.Coaches -> state.coaches != null
    }
    // The first seven characters of today(), a year-month prefix. Appending "-01" to it gives the
    // string that monthTitle formats.
    val current = today().take(7)
    // With no month chosen yet in the view model, the screen shows and steps from the current
    // month.
    val month = state.month ?: current

    // The pull spinner shows only over existing figures. With nothing to show, the loading item
    // below signals loading instead, so only one indicator appears at a time.
    PoolRefreshBox(refreshing = state.loading && shown, onRefresh = reload) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader(
                        "Аналитика",
                        if (state.part == AnalyticsPart.Today) state.today?.day?.takeIf { it.isNotBlank() }?.let { formatDay(it) } ?: "на сегодня"
                        else monthTitle("$month-01"),
                        onBack,
                    )
                    // Every AnalyticsPart entry becomes a segment labelled by its title. Tapping
                    // one goes through the remembered select callback.
                    PoolSegment(AnalyticsPart.entries.toList(), state.part, { it.title }, select, Modifier.fillMaxWidth())
                    // «Сегодня» has no month; the other parts step by months, never past the current one.
                    if (state.part != AnalyticsPart.Today) {
                        Spacer(Modifier.height(10.dp))
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            PoolButton("← месяц", { viewModel.shiftMonth(-1) }, PoolButtonVariant.Ghost, compact = true)
                            Text(
                                monthTitle("$month-01"),
                                Modifier.weight(1f),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // Year-month strings of this shape compare as text in calendar order.
                            // Once month reaches current, the forward button is disabled; the
                            // backward button has no limit.
                            PoolButton("месяц →", { viewModel.shiftMonth(1) }, PoolButtonVariant.Ghost, enabled = month < current, compact = true)
                        }
                    }
                    // With figures on screen an error stays a line under the header.
                    val error = state.error
                    // Without figures, the error is shown instead as the full ErrorState in the
                    // body.
                    if (error != null && shown) {
                        Text(error, Modifier.padding(top = 10.dp), color = Magenta700, fontSize = 14.sp, lineHeight = 19.sp)
                    }
                }
            }
            if (!shown) {
                val error = state.error
                // While a load is in progress after an error, the loading placeholder replaces the
                // error, so retrying shows progress.
                if (error != null && !state.loading) {
                    item { ErrorState("Аналитика не загрузилась", error, reload) }
                } else {
                    item(content = ComposableSingletons.OwnerAnalyticsScreen.loadingItem)
                }
            } else {
                // `shown` already means the chosen part's data is non-null; the safe calls only
                // let the compiler accept it.
                when (state.part) {
                    AnalyticsPart.Today -> state.today?.let { todayItems(it, state.usage) }
                    AnalyticsPart.Money -> state.money?.let { moneyItems(it) }
                    AnalyticsPart.Club -> state.club?.let { clubItems(it, state.mix) }
                    AnalyticsPart.Coaches -> state.coaches?.let { coachesItems(it) }
                }
            }
            // Trailing space after the last section.
            item(content = ComposableSingletons.OwnerAnalyticsScreen.spacerItem)
        }
    }
}

/** Показатель: подпись, крупное значение и пояснение под ним. */
@Composable
fun Stat(title: String, value: String, note: String, modifier: Modifier = Modifier) {
    // A Stat always uses Ink for the value; toned numbers go through StatBlock directly.
    StatBlock(title, value, note, Ink, modifier)
}

@Composable
private fun StatBlock(title: String, value: String, note: String, color: Color, modifier: Modifier) {
    Column(modifier) {
        Text(title, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        // One line only, so long amounts do not push the row taller than its neighbours.
        Text(value, color = color, fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(note, color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
    }
}

/** A single headline number in the KPI row. */
private data class Kpi(
    val title: String,
    val value: String,
    val note: String,
    val tone: KpiTone = KpiTone.Plain,
)

/** Tone of a KPI number. */
private enum class KpiTone { Plain, Ok, Warn, Bad }

/** A mix row with its assigned color. */
private data class MixSlice(
    val row: AnalyticsMixRow,
    val color: Color,
)

/**
 * Plain and Ok differ in colour only; Bad uses the strongest magenta, Warn a lighter one.
 */
private fun KpiTone.color(): Color = when (this) {
    KpiTone.Plain -> Ink
    KpiTone.Ok -> Cyan700
    KpiTone.Warn -> Magenta500
    KpiTone.Bad -> Magenta700
}

/** Показатели по два в ряд; нечётный последний занимает половину ряда. */
private fun LazyListScope.kpiItem(kpis: List<Kpi>) {
    // The whole grid is a single lazy item, so it scrolls and recomposes as one block.
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding).padding(top = 14.dp, bottom = 4.dp)) {
            // Pairs are laid out as rows: the three coach KPIs become [2, 1], and the lone third
            // stat gets a weight-1 spacer beside it.
            kpis.chunked(2).forEachIndexed { i, pair ->
                if (i > 0) Spacer(Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    pair.forEach { StatBlock(it.title, it.value, it.note, it.tone.color(), Modifier.weight(1f)) }
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Section heading as its own lazy item; the note line is drawn only when one is given.
 */
private fun LazyListScope.kickerItem(title: String, note: String? = null) {
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker(title)
            if (note != null) Text(note, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/** Строка-карточка: слева название, справа число, ниже строки пояснений. */
@Composable
private fun FigureRow(title: String, figure: String, lines: List<String>, figureColor: Color = Ink, tags: @Composable () -> Unit = {}) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                title.ifBlank { "Без имени" },
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.width(8.dp))
            Text(figure, color = figureColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
        }
        // Blank lines are dropped here, so callers may pass "" for facts that are absent.
        lines.filter { it.isNotBlank() }.forEach { Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp) }
        // Extra content such as chips or tags goes under the lines.
        tags()
    }
}

/**
 * toLong drops the fraction before formatting: 1234.99 is shown as 1234.
 */
private fun rub(amount: Double): String = money(amount.toLong())

/** Доля [part] от [whole] для полосы; при нулевом целом — пусто. */
private fun share(part: Double, whole: Double): Float =
    if (whole > 0) (part / whole).toFloat().coerceIn(0f, 1f) else 0f

/** Оценка с одним знаком после запятой: 4.63 → «4.6». */
private fun rating(value: Double): String = ((value * 10).roundToInt() / 10.0).toString()

// ── Сегодня ──────────────────────────────────────────────────────────────────

private fun LazyListScope.todayItems(t: AnalyticsToday, usage: AnalyticsUsage?) {
    // The note always begins with «нет справки». The expiring-soon count is appended after " · "
    // only when it is above zero.
    val certNote = listOfNotNull(
        "нет справки",
        t.certificates.soon.takeIf { it > 0 }?.let { "$it истекают за ${plural(t.certificates.days, "день", "дня", "дней")}" },
    ).joinToString(" · ")
    // Tone marks what needs attention. Debt, missing certificates and unmarked registers above
    // zero are Bad. Waiting statement payments, requests and absences are Warn. Zeros fall back to
    // Ok or Plain.
    kpiItem(
        listOf(
            Kpi(
                "Долг", rub(t.debt.amount),
                "${plural(t.debt.families, "семья", "семьи", "семей")} · ${plural(t.debt.athletes, "ребёнок", "ребёнка", "детей")}",
                if (t.debt.amount > 0) KpiTone.Bad else KpiTone.Ok,
            ),
            Kpi(
                "Выписка", "${t.statement.waiting}",
                if (t.statement.waiting > 0) "платежей ждут разбора · ${rub(t.statement.amount)}" else "всё разобрано",
                if (t.statement.waiting > 0) KpiTone.Warn else KpiTone.Ok,
            ),
            Kpi(
                "Заявки", "${t.requests.total}",
                t.requests.byKind.filter { it.count > 0 }.joinToString(" · ") { "${kindShort(it.kind)} ${it.count}" }.ifBlank { "новых нет" },
                if (t.requests.total > 0) KpiTone.Warn else KpiTone.Plain,
            ),
            Kpi("Пропуски", "${t.absence}", "сообщения об отсутствии ждут ответа", if (t.absence > 0) KpiTone.Warn else KpiTone.Plain),
            Kpi("Справки", "${t.certificates.missing}", certNote, if (t.certificates.missing > 0) KpiTone.Bad else KpiTone.Ok),
            Kpi(
                "Ведомости", "${t.register.unmarked}",
                "не отмечено из ${plural(t.register.sessions, "тренировки", "тренировок", "тренировок")}",
                if (t.register.unmarked > 0) KpiTone.Bad else KpiTone.Ok,
            ),
        ),
    )
    // Keys get a section prefix ("debt-", "cert-", ...) so the same athlete id in two sections of
    // one LazyColumn does not produce duplicate keys.
    if (t.debt.items.isNotEmpty()) {
        kickerItem("Должники", "Больше всех должны сейчас")
        items(t.debt.items, key = { "debt-" + it.athleteId }) { d ->
            FigureRow(
                d.athlete, rub(d.amount),
                listOf(
                    listOfNotNull(months(d.months), d.since?.let { "с ${formatDate(it)}" }).joinToString(" · "),
                    listOfNotNull(d.parent?.takeIf { it.isNotBlank() }, d.phone?.takeIf { it.isNotBlank() }?.let { formatPhone(it) }).joinToString(" · "),
                ),
                figureColor = Magenta700,
            )
        }
    }
    if (t.certificates.items.isNotEmpty()) {
        kickerItem("Справки", "Нет справки или она скоро истечёт")
        // Read once for the whole list and passed to every CertChip, so all rows are judged
        // against the same day.
        val day = today()
        items(t.certificates.items, key = { "cert-" + it.athleteId }) { c ->
            FigureRow(c.athlete, "", listOf(c.groupName ?: "без группы")) {
                Row(Modifier.padding(top = 6.dp)) {
                    CertChip(c.validTo, day, null, c.certRequired, c.cleared, c.healthStatus)
                }
            }
        }
    }
    // Usage figures are optional and appear only when the view model has them.
    if (usage != null) usageItems(usage)
}

/**
 * One sentence per user kind: how many users there are and how they split between the app, the
 * site and both.
 */
private fun usageLine(who: String, c: UsageCounts): String =
    "$who ${c.users}: в приложении ${c.app}, на сайте ${c.site}, и там и там ${c.both}"

private fun LazyListScope.usageItems(u: AnalyticsUsage) {
    // The note appears only when the data gives a non-blank start date.
    kickerItem("Приложение и сайт", u.since.takeIf { it.isNotBlank() }?.let { "Кто заходил с ${formatDate(it)}" })
    item {
        Column(Modifier.fillMaxWidth().poolBlock()) {
            Text(usageLine("Семей", u.period.families), color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            Text(usageLine("Сотрудников", u.period.staff), color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            Text(
                "Гостей сайта ${u.period.guests.visitors}, из них без входа ${u.period.guests.anonymous}",
                color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
            )
            // The familyDays > 0 guard keeps the division from running on zero. For example, 36000
            // seconds over 20 family days gives 1800 seconds, shown as 30 min. The median part is
            // added only when present.
            u.familyTime?.takeIf { it.familyDays > 0 }?.let { ft ->
                Text(
                    "В среднем семья проводит ${(ft.seconds / ft.familyDays / 60)} мин. в день" +
                        (ft.medianSeconds?.let { " · медиана ${it / 60} мин." } ?: ""),
                    color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
        }
    }
    if (u.staffToday.isNotEmpty()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                SectionKicker("Сотрудники сегодня")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    u.staffToday.forEach { s ->
                        val where = listOfNotNull("приложение".takeIf { s.app }, "сайт".takeIf { s.site }).joinToString(" и ")
                        // Someone who did not come in today gets an Info tag, and anyone seen in
                        // the app or on the site gets Ok.
                        Tag(if (where.isEmpty()) "${s.name}: не заходил" else "${s.name}: $where", if (where.isEmpty()) RowStatus.Info else RowStatus.Ok)
                    }
                }
            }
        }
    }
}

// ── Деньги ───────────────────────────────────────────────────────────────────

private fun LazyListScope.moneyItems(m: AnalyticsMoney) {
    // A missing closedPercent counts as 100 and gives Ok. Otherwise Ok starts at 90, so 85 is
    // shown as Warn.
    kpiItem(
        listOf(
            Kpi("Начислено", rub(m.billed), plural(m.receipts, "квитанция", "квитанции", "квитанций")),
            Kpi(
                "Оплачено", rub(m.paid),
                m.closedPercent?.let { "месяц закрыт на $it %" } ?: "за месяц",
                if ((m.closedPercent ?: 100) >= 90) KpiTone.Ok else KpiTone.Warn,
            ),
            Kpi(
                "Долг", rub(m.debt),
                m.debtMonth?.let { "из них за этот месяц ${rub(it)}" } ?: "по квитанциям на сегодня",
                if (m.debt > 0) KpiTone.Bad else KpiTone.Ok,
            ),
            Kpi("Семьи", "${m.familiesPaid} из ${m.families}", "заплатили · в среднем ${rub(m.avgFamily)}"),
            Kpi("Аванс", rub(m.credit.amount), "на счету у ${plural(m.credit.families, "семьи", "семей", "семей")}"),
            Kpi("Вручную", "${m.byHand.count}", "оплат отметил человек · ${rub(m.byHand.amount)}"),
        ),
    )
    // Null parts are dropped. The "left the club" clause is appended to the current-debt sentence
    // only when at least one departed athlete still owes.
    val lines = listOfNotNull(
        m.debtNow?.let { d ->
            "Сейчас должны ${plural(d.families, "семья", "семьи", "семей")} (${plural(d.athletes, "ребёнок", "ребёнка", "детей")}) — ${rub(d.amount)}" +
                if (d.gone.athletes > 0) "; из них выбыли ${d.gone.athletes} на ${rub(d.gone.amount)}" else ""
        },
        m.expelled?.let { "Выбывшие: начислено ${rub(it.billed)}, оплачено ${rub(it.paid)}" },
    )
    // The block is built only when at least one sentence exists.
    if (lines.isNotEmpty()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding).padding(top = 12.dp)) {
                lines.forEach { Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp) }
            }
        }
    }
    if (m.monthly.isNotEmpty()) {
        kickerItem("По месяцам", "Начислено и оплачено; полоса — доля оплаченного")
        // The bar is the paid share of billed. With 45000 paid of 60000 billed it is 0.75,
        // overpayment is clamped to full, and zero billed gives an empty bar.
        items(m.monthly, key = { "month-" + it.month }) { row ->
            Column(Modifier.fillMaxWidth().poolBlock()) {
                // If monthTitle returns blank, the raw month value is shown instead.
                FigureLine(monthTitle("${row.month}-01").ifBlank { row.month }, rub(row.paid))
                Text("начислено ${rub(row.billed)}", color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
                ThinProgressBar(share(row.paid, row.billed), Modifier.padding(top = 7.dp))
            }
        }
    }
    if (m.sources.isNotEmpty()) {
        kickerItem("Откуда оплаты")
        // The key joins source and method, so each source-method pair gets its own row.
        items(m.sources, key = { "src-" + it.source + "-" + it.method }) { src -> SourceRow(src) }
    }
}

/**
 * Header line of a card like FigureRow's, but with no blank-title fallback and the figure always
 * in Ink.
 */
@Composable
private fun FigureLine(title: String, figure: String) {
    Row(verticalAlignment = Alignment.Bottom) {
        Text(title, Modifier.weight(1f), color = Ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        Spacer(Modifier.width(8.dp))
        Text(figure, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
    }
}

/** Способ оплаты словами; незнакомый код — как пришёл. */
private fun payMethodWord(method: String): String = when (method) {
    "qr" -> "чек по QR"
    "cash" -> "наличные"
    "card" -> "карта"
    "online" -> "онлайн"
    "transfer" -> "перевод"
    else -> method
}

@Composable
private fun SourceRow(src: AnalyticsSource) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Bottom) {
            // Платёж либо пришёл из выписки банка, либо его отметил человек.
            Box(Modifier.weight(1f)) {
                // Only the source value "statement" counts as a bank statement; any other value is
                // shown as marked by a person.
                if (src.source == "statement") ComposableSingletons.OwnerAnalyticsScreen.fromBankStatement()
                else ComposableSingletons.OwnerAnalyticsScreen.markedByPerson()
            }
            Spacer(Modifier.width(8.dp))
            Text(rub(src.amount), color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
        }
        // The count is always shown; the method word is added only for a non-blank method.
        Text(
            listOfNotNull(plural(src.count, "оплата", "оплаты", "оплат"), src.method.takeIf { it.isNotBlank() }?.let { payMethodWord(it) })
                .joinToString(" · "),
            color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
        )
    }
}

// ── Клуб ─────────────────────────────────────────────────────────────────────

/** Статус заявки словами. */
private fun requestStatusWord(status: String): String = when (status) {
    "pending" -> "ждут ответа"
    "approved" -> "одобрены"
    "rejected" -> "отклонены"
    "returned" -> "возвращены"
    "closed" -> "закрыты"
    else -> status
}

/**
 * Four KPIs, an optional family line, a visits row, then optional lists of groups, requests,
 * athletes missing sessions in a row, and the direction and age mixes.
 */
private fun LazyListScope.clubItems(c: AnalyticsClub, mix: AnalyticsMix?) {
    kpiItem(
        listOf(
            Kpi("Спортсменов", "${c.now.athletes}", "${plural(c.now.enrolled, "запись", "записи", "записей")} в группах"),
            Kpi("Групп", "${c.now.groups}", "свободно ${c.now.free} из ${c.now.capacity} мест", if (c.now.free > 0) KpiTone.Plain else KpiTone.Ok),
            Kpi("Пришли", "${c.flow.joined}", "новых за месяц", KpiTone.Ok),
            Kpi(
                "Ушли", "${c.flow.left}",
                "итог месяца ${if (c.flow.net > 0) "+" else ""}${c.flow.net}",
                if (c.flow.net < 0) KpiTone.Bad else KpiTone.Plain,
            ),
        ),
    )
    // The family breakdown is skipped when there is no family data or the count is zero.
    c.family?.takeIf { it.families > 0 }?.let { f ->
        item {
            Text(
                "${plural(f.families, "семья", "семьи", "семей")}: с одним ребёнком ${f.first}, с двумя ${f.second}, с тремя и больше ${f.third}",
                Modifier.padding(horizontal = PoolScreenPadding).padding(top = 12.dp),
                color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
    item(content = ComposableSingletons.OwnerAnalyticsScreen.visitsTitle)
    // Three equal-weight columns share the width.
    item {
        Row(
            Modifier.padding(horizontal = PoolScreenPadding),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Stat("Пришли", "${c.visits.attended}", "отметок «был»", Modifier.weight(1f))
            Stat("Пропустили", "${c.visits.missed}", "отметок «не был»", Modifier.weight(1f))
            Stat("Без отметки", "${c.visits.unmarked}", "тренер не отметил", Modifier.weight(1f))
        }
    }
    if (c.groups.isNotEmpty()) {
        kickerItem("Заполненность групп")
        items(c.groups, key = { "group-" + it.id }) { g ->
            Column(Modifier.fillMaxWidth().poolBlock()) {
                FigureLine(g.name, "${g.enrolled}/${g.capacity}")
                Text(
                    listOf(g.coach?.takeIf { it.isNotBlank() } ?: "тренер не назначен", "свободно ${g.free}").joinToString(" · "),
                    color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
                )
                // Fill ratio of the group. 12 of 16 places gives 0.75, zero capacity gives an
                // empty bar, and over-capacity is clamped to full.
                ThinProgressBar(share(g.enrolled.toDouble(), g.capacity.toDouble()), Modifier.padding(top = 7.dp))
            }
        }
    }
    if (c.requests.isNotEmpty()) {
        kickerItem("Заявки за месяц")
        // One row per kind-status pair. The kind's short name gets a capital first letter, and the
        // average answer time is added when known.
        items(c.requests, key = { "req-" + it.kind + "-" + it.status }) { r ->
            FigureRow(
                kindShort(r.kind).replaceFirstChar { it.uppercase() }, "${r.count}",
                listOf(listOfNotNull(requestStatusWord(r.status), r.hours?.let { "отвечали в среднем за $it ч." }).joinToString(" · ")),
            )
        }
    }
    if (c.missing.isNotEmpty()) {
        kickerItem("Пропускают подряд", "От ${plural(c.missingFrom, "тренировки", "тренировок", "тренировок")} подряд — стоит позвонить")
        // Absent parent, phone, absence note or comment become empty lines, which FigureRow then
        // drops.
        items(c.missing, key = { "miss-" + it.athleteId }) { m ->
            FigureRow(
                m.athlete, "${m.missedRow}",
                listOf(
                    listOfNotNull("пропустил подряд", m.since?.let { "с ${formatDate(it)}" }).joinToString(" · "),
                    listOfNotNull(m.parent?.takeIf { it.isNotBlank() }, m.phone?.takeIf { it.isNotBlank() }?.let { formatPhone(it) }).joinToString(" · "),
                    m.absence?.note?.takeIf { it.isNotBlank() }?.let { "предупредили: $it" } ?: "",
                    m.comment?.note?.takeIf { it.isNotBlank() }?.let { "комментарий: $it" } ?: "",
                ),
                figureColor = Magenta700,
            )
        }
    }
    // Both mixes come from one optional object and are shown only after the other club sections.
    if (mix != null) {
        mixItems("Направления", mix.directions)
        mixItems("Возрасты", mix.ages)
    }
}

/**
 * Seven colours assigned to mix slices in order and reused after the seventh.
 */
private val MIX_COLORS = listOf(Cyan700, Magenta700, Cyan400, Magenta300, Neutral400, Cyan200, Magenta500)

/** Доля каждого направления (возраста) в числе спортсменов: полоса и строки с деньгами. */
private fun LazyListScope.mixItems(title: String, rows: List<AnalyticsMixRow>) {
    // Zero rows are removed before colours are assigned, so colours follow the kept rows; the
    // eighth kept slice reuses the first colour (7 % 7 = 0).
    val slices = rows.filter { it.athletes > 0 }.mapIndexed { i, row -> MixSlice(row, MIX_COLORS[i % MIX_COLORS.size]) }
    // With nothing kept, the whole section is skipped; this also keeps the percentage below from
    // dividing by a zero total.
    if (slices.isEmpty()) return
    // The total covers only kept slices, so the percentages are shares among them.
    val total = slices.sumOf { it.row.athletes }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker(title)
            Row(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(3.dp))) {
                // Segment widths are proportional to athlete counts. Compose rejects weights that
                // are not positive, which the zero filter above rules out.
                slices.forEach { s -> Box(Modifier.weight(s.row.athletes.toFloat()).height(10.dp).background(s.color)) }
            }
        }
    }
    // The title is part of the key because directions and ages may share row keys within the same
    // list.
    items(slices, key = { "mix-$title-" + it.row.key }) { s ->
        Column(Modifier.fillMaxWidth().poolBlock()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(s.color))
                Spacer(Modifier.width(8.dp))
                Text(
                    s.row.title + (s.row.years?.let { ", $it" } ?: ""),
                    Modifier.weight(1f),
                    color = Ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
                )
                // Each slice's percent is its athletes times 100 divided by the kept total.
                Text("${s.row.athletes * 100 / total} %", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
            }
            Text(
                "${plural(s.row.athletes, "спортсмен", "спортсмена", "спортсменов")} · ${plural(s.row.groups, "группа", "группы", "групп")}",
                color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
            )
            // The numbers in parentheses follow the billed and paid amounts, taken from billedKids
            // and paidKids.
            Text(
                "начислено ${rub(s.row.billed)} (${s.row.billedKids}) · оплачено ${rub(s.row.paid)} (${s.row.paidKids})",
                color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
}

// ── Тренеры ──────────────────────────────────────────────────────────────────

private fun LazyListScope.coachesItems(c: AnalyticsCoaches) {
    // The average rating is left out when missing, while the low-rating count is always shown.
    // Unanswered reviews turn Bad, while low ratings and unanswered questions only Warn.
    kpiItem(
        listOf(
            Kpi(
                "Отзывы", "${c.reviews.count}",
                listOfNotNull(c.reviews.avgRating?.let { "средняя оценка ${rating(it)}" }, "низких ${c.reviews.low}").joinToString(" · "),
                if (c.reviews.low > 0) KpiTone.Warn else KpiTone.Plain,
            ),
            Kpi(
                "Без ответа", "${c.reviews.unanswered}",
                "отзывов · передано выше ${c.reviews.escalated}",
                if (c.reviews.unanswered > 0) KpiTone.Bad else KpiTone.Ok,
            ),
            Kpi(
                "Вопросы", "${c.questions.count}",
                listOfNotNull("без ответа ${c.questions.unanswered}", c.questions.hours?.let { "ответ за ${rating(it)} ч." }).joinToString(" · "),
                if (c.questions.unanswered > 0) KpiTone.Warn else KpiTone.Plain,
            ),
        ),
    )
    // With no per-coach rows, the KPIs still show and only the list is skipped.
    if (c.items.isEmpty()) return
    kickerItem("По тренерам")
    items(c.items, key = { "coach-" + it.id }) { coach -> CoachAnalyticsRow(coach) }
}

/**
 * The figure is the session count. The first line has marks plus optional same-day and missed
 * percentages. The second has substitutions and reviews only when above zero, plus the rating when
 * known. Tags appear only for unmarked sessions or low ratings.
 */
@Composable
private fun CoachAnalyticsRow(c: AnalyticsCoach) {
    FigureRow(
        c.coach, plural(c.sessions, "тренировка", "тренировки", "тренировок"),
        listOf(
            listOfNotNull(
                plural(c.marks, "отметка", "отметки", "отметок"),
                c.sameDayPercent?.let { "в тот же день $it %" },
                c.missedPercent?.let { "пропусков $it %" },
            ).joinToString(" · "),
            listOfNotNull(
                c.substitutions.takeIf { it > 0 }?.let { plural(it, "замена", "замены", "замен") },
                c.avgRating?.let { "оценка ${rating(it)}" },
                c.reviews.takeIf { it > 0 }?.let { plural(it, "отзыв", "отзыва", "отзывов") },
            ).joinToString(" · "),
        ),
    ) {
        if (c.unmarked > 0 || c.reviewsLow > 0) {
            FlowRow(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Unmarked sessions are critical; low ratings are only marked as waiting.
                if (c.unmarked > 0) Tag("не отмечено ${c.unmarked}", RowStatus.Crit)
                if (c.reviewsLow > 0) Tag(plural(c.reviewsLow, "низкая оценка", "низкие оценки", "низких оценок"), RowStatus.Wait)
            }
        }
    }
}
