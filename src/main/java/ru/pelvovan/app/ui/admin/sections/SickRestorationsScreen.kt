/*
 * Builds the admin screen for training make-ups issued on sick leave as one lazy list: a header,
 * period and group selectors, the certificate queue line, totals tiles and one of three lists (by
 * kid, by group or by month). A screen-scoped view model built on the pool API loads this data and
 * takes period, group and reload actions. The shared admin view model opens athlete cards and sets
 * the queue kind. Two local flags replace the whole screen with the athlete card or the
 * certificate queue. Private helpers draw rows from RestorationRow counts, and two public
 * formatters turn ISO dates and SickMakeup counts into short text.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.InboxRow
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.groupShortName
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.data.remote.RestorationRow
import ru.pelvovan.app.data.remote.SickDecisionsResponse
import ru.pelvovan.app.data.remote.SickMakeup
import ru.pelvovan.app.data.remote.SickQueue
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.ui.admin.AdminCertificatesScreen
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.AthleteCardScreen
import ru.pelvovan.app.ui.owner.Stat

/**
 * Restorations issued for sick leave in the selected period and group: totals and lists
 * by kid, by group and by month.
 *
 * `fromInbox` hides the button on the queue line that opens the certificate queue.
 */
@Composable
fun SickRestorationsScreen(
    viewModel: AdminViewModel,
    onBack: () -> Unit,
    fromInbox: Boolean = false,
) {
    val pool = LocalPool.current
    // viewModel with a factory reuses the instance held by the current ViewModelStoreOwner, so the
    // initializer runs only when none exists yet, and pool.api is read at that moment.
    val sickVm: SickRestorationsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { SickRestorationsViewModel(pool.api) }
        }
    )
    // Two state sources are read side by side: restoration data from the screen's own view model,
    // and card state from the admin view model passed in.
    val sick by sickVm.state.collectAsStateWithLifecycle()
    val admin by viewModel.state.collectAsStateWithLifecycle()

    // The chosen list survives recomposition but is not reset when the period or group changes.
    var kind by remember { mutableStateOf(RestorationList.Kids) }
    // Set when a card is opened from the kids list; the card is then shown instead of this screen.
    var openedCard by remember { mutableStateOf(false) }
    // The certificate queue, shown instead of this screen.
    var certificates by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Keyed on Unit, so open runs once while the screen stays in composition. It sits above the
    // early returns, so showing the card or the certificates does not restart it.
    LaunchedEffect(Unit) { sickVm.open() }

    // Forget the opened card once the admin state no longer shows or loads one.
    val cardOpen = admin.card != null || admin.cardLoading
    // This runs after composition. Right after a click sets openedCard, the admin state may not
    // yet report a card, and the flag stays set until cardOpen turns true and later false again.
    LaunchedEffect(cardOpen) {
        if (!cardOpen) {
            openedCard = false
        }
    }
    // Both conditions are needed. openedCard alone shows nothing until the admin state has a card
    // or is loading one, and a card opened outside this screen (cardOpen without openedCard) does
    // not replace the list.
    if (openedCard && cardOpen) {
        AthleteCardScreen(viewModel)
        // Returning here skips the rest of the function, including PoolBackHandler, so this
        // screen's back handler is not registered while the card is shown.
        return
    }
    if (certificates) {
        // Closing the certificates resets the queue kind and reloads the restorations.
        AdminCertificatesScreen(viewModel) {
            // The queue kind is set back to "all" before the flag is cleared, and load runs
            // afterwards so the totals are fetched again after the certificates view closes.
            viewModel.setQueueKind("all")
            certificates = false
            sickVm.load()
        }
        return
    }

    // Registered only after both early returns, so it is active only while the list itself is
    // shown.
    PoolBackHandler(onBack = onBack)

    val data = sick.data
    val period = data?.restorations
    val t = period?.total
    // The refresh indicator shows only while data that is already on screen is reloaded.
    val isReloading = sick.loading && data != null

    // Pull-to-refresh calls the same load as the retry button, and the indicator depends on
    // isReloading rather than on every loading state.
    PoolRefreshBox(refreshing = isReloading, onRefresh = sickVm::load) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    // The subtitle joins only non-null parts. It becomes "по больничным" alone
                    // before data arrives, and when the selected group id is missing from the
                    // groups list, its name is simply dropped.
                    ScreenHeader(
                        title = "Восстановления",
                        subtitle = listOfNotNull(
                            "по больничным",
                            data?.let { periodWords(sick.period, it) },
                            sick.groupId?.let { id -> sick.groups.find { it.id == id }?.name },
                        ).joinToString(" · "),
                        onBack = onBack,
                    )
                }
            }

            item {
                // Period selector.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = PoolScreenPadding, vertical = 4.dp),
                ) {
                    PoolSegment(
                        items = PERIODS,
                        selected = PERIODS.firstOrNull { it.first == sick.period },
                        label = { it.second },
                        onSelect = { sickVm.setPeriod(it.first) },
                    )
                }
            }

            item {
                // Group filter, shown when there are several groups or one is already selected.
                val groups = sick.groups
                // Example: one group and no filter hides the row. A selected group keeps the row
                // visible so the filter can still be cleared even if the list shrinks to one
                // group.
                if (groups.size > 1 || sick.groupId != null) {
                    // All names go to groupShortName so that each label is shortened relative to
                    // the full set of group names.
                    val names = groups.map { it.name }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = PoolScreenPadding, vertical = 4.dp),
                    ) {
                        PoolSegment(
                            items = listOf(null) + groups,
                            selected = groups.firstOrNull { it.id == sick.groupId },
                            label = { group ->
                                if (group == null) {
                                    "Все группы"
                                } else if (group.active) {
                                    groupShortName(group.name, names)
                                } else {
                                    groupShortName(group.name, names) + " (закрыта)"
                                }
                            },
                            onSelect = { sickVm.setGroup(it?.id) },
                        )
                    }
                }
            }

            // Nothing loaded yet: a placeholder while loading, an error state if loading failed.
            if (data == null && sick.loading) {
                item { loadingPlaceholder() }
            } else if (data == null && sick.error != null) {
                item { ErrorState("Восстановления не загрузились", sick.error, onRetry = { sickVm.load() }) }
            }
            // period and t come from data, so all three must be present before any totals or lists
            // are built.
            if (data != null && period != null && t != null) {
                sick.error?.let { error ->
                    item {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp),
                        )
                    }
                }

                // Certificates waiting in the queue; the review button is hidden when entered from the inbox.
                data.queue?.let { q ->
                    item {
                        // Passing null as onOpen removes the review button, and QueueLine then
                        // tells the user where certificates are handled instead.
                        QueueLine(
                            queue = q,
                            onOpen = if (fromInbox) {
                                null
                            } else {
                                {
                                    // The admin queue kind is switched before the flag, so the
                                    // certificate view opens on that kind.
                                    viewModel.setQueueKind("cert")
                                    certificates = true
                                }
                            },
                        )
                    }
                }

                // The totals tiles are shown even when nothing was issued, so the zero counts stay
                // visible above the hints.
                item { RestorationTiles(t) }

                // Nothing issued: hints instead of the lists.
                if (t.shownIssued == 0) {
                    item { issuedHintFirst() }
                    item { issuedHintSecond() }
                } else {
                    item {
                        PoolSegment(
                            items = RestorationList.entries,
                            selected = kind,
                            label = { it.title },
                            onSelect = { kind = it },
                            eqWidth = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = PoolScreenPadding)
                                .padding(top = 22.dp, bottom = 4.dp),
                        )
                    }
                    when (kind) {
                        RestorationList.Kids ->{
                            item {
                                // The count uses distinct athlete ids, so all rows with a null
                                // athleteId count as a single child.
                                ListNote(
                                    "${plural(period.items.distinctBy { it.athleteId }.size, "ребёнок", "ребёнка", "детей")}. " +
                                        "Нажмите на строку — откроется карточка с телефоном; у детей в архиве карточки нет.",
                                )
                            }
                            // The index keeps keys unique when the same athlete and source appear
                            // twice, or when several ids are null and produce "k-null-…" keys.
                            items(period.items.size, key = { i -> "k-${period.items[i].athleteId}-${period.items[i].source}-$i" }) { i ->
                                val row = period.items[i]
                                val athleteId = row.athleteId
                                // Only a kid with an athlete id who is not archived opens a card.
                                KidRow(
                                    row = row,
                                    onClick = if (athleteId != null && !row.archived) {
                                        {
                                            openedCard = true
                                            // The flag is set before the card is requested. The
                                            // card replaces the list only once the admin state
                                            // reports it as loading or loaded.
                                            viewModel.openCard(athleteId)
                                        }
                                    } else {
                                        null
                                    },
                                )
                            }
                        }
                        RestorationList.Groups ->{
                            item { groupsHeader() }
                            // Rows without a group id all produce "g-null-…" keys, and the index
                            // keeps them apart.
                            items(period.byGroup.size, key = { i -> "g-${period.byGroup[i].groupId}-$i" }) { i ->
                                val row = period.byGroup[i]
                                // A row without a group id has no group left to name.
                                val groupName = row.groupName?.takeUnless { it.isBlank() }
                                    ?: if (row.groupId == null) "Группа неизвестна" else "Без названия"
                                val kidsWord = plural(row.kids, "ребёнок", "ребёнка", "детей")
                                val sub = "$kidsWord${if (row.groupId == null) " · пропущенная тренировка удалена" else ""}"
                                // onClick is null for rows without a group id and for the group
                                // already filtered, so those rows are not clickable. Tapping any
                                // other row switches the list to kids.
                                TotalsRow(
                                    title = groupName,
                                    sub = sub,
                                    row = row,
                                    // Another group filters by it and switches to the kids list.
                                    onClick = row.groupId?.takeIf { it != sick.groupId }?.let { { sickVm.setGroup(it); kind = RestorationList.Kids } },
                                )
                            }
                        }
                        RestorationList.Months ->{
                            item { monthsHeader() }
                            items(period.byMonth.size, key = { i -> "m-${period.byMonth[i].month}-$i" }) { i ->
                                val row = period.byMonth[i]
                                val month = row.month
                                // Capitalized month title; the raw month when the title is blank.
                                val title = month?.let {
                                    // monthTitle receives the first day of the month, for example
                                    // "2025-10" becomes "2025-10-01". This inner t shadows the
                                    // totals variable t.
                                    val t = monthTitle("$it-01").replaceFirstChar { ch -> ch.uppercase() }
                                    t.ifBlank { month }
                                } ?: "Месяц неизвестен"
                                // Month rows take no click action, unlike group rows.
                                TotalsRow(title = title, sub = plural(row.kids, "ребёнок", "ребёнка", "детей"), row = row, onClick = null)
                            }
                        }
                    }

                    // The footer spacer is added only when lists are shown, never under the empty
                    // hints.
                    item { listFooter() }
                }
            }
        }
    }
}

/**
 * Shared by PERIODS and periodWords, so the school-year case is detected by the same key that is
 * sent when that segment is chosen.
 */
private const val PERIOD_YEAR = "year"

/** Period choices: request key and title. */
private val PERIODS = listOf(
    PERIOD_YEAR to "Учебный год",
    "month" to "Этот месяц",
    "prev_month" to "Прошлый месяц",
)

/** Period words for the header; null when the response has no period start. */
private fun periodWords(period: String, data: SickDecisionsResponse): String? {
    // Returns null when the response has no period start, and the header then shows no period
    // words.
    val p = data.period
    if (p.from.isBlank()) return null
    // The school year uses the server's label rather than a month title.
    if (period == PERIOD_YEAR) return"учебный год ${p.label}".trim()
    // For the month choices the period start is turned into a month title, and the server label is
    // used only if that title comes out blank.
    val month = monthTitle(p.from)
    return month.ifBlank { p.label }
}

/** Certificates waiting in the queue, with an optional button to review them. */
@Composable
private fun QueueLine(queue: SickQueue, onOpen: (() -> Unit)?) {
    // An empty queue gets a plain text line with no status row and no button, whatever onOpen is.
    if (queue.certificates == 0) {
        Text(
            text = "Справок о болезни в очереди нет.",
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
        )
        return
    }
    val count = plural(queue.certificates, "справка", "справки", "справок")
    // recalcOnly is appended as a suffix to whichever main sentence is chosen below.
    val recalc = if (queue.recalcOnly > 0) "; ещё ${queue.recalcOnly} — только перерасчёт (группы пн–пт)" else""
    // Example: lessons 0 and recalcOnly 2 selects the middle sentence with the suffix. Lessons 0
    // and recalcOnly 0 selects the last one.
    val text = if (queue.lessons > 0) {
        "В очереди ${count} — примерно ${lessons(queue.lessons)}$recalc"
    } else if (queue.recalcOnly > 0) {
        "В очереди $count — тренировок к восстановлению нет$recalc"
    } else {
        "В очереди $count — прошедших тренировок в них пока нет"
    }
    // The subtitle's first sentence appears only when lessons is positive. The second sentence
    // depends on whether a review button is offered.
    InboxRow(
        status = RowStatus.Wait,
        title = text,
        subtitle = (if (queue.lessons > 0) "Столько пропущенных тренировок вернётся, если справки принять. " else "") +
            if (onOpen != null) "По каждой решают: принять, пересчитать или отклонить." else "Разбирают их во «Входящих».",
        action = onOpen?.let { { PoolButton("Разобрать", it, compact = true) } },
    )
}

/** Totals as three rows of two tiles, then the declined and withdrawn counts. */
@Composable
private fun RestorationTiles(total: RestorationRow) {
    Column(Modifier.padding(horizontal = PoolScreenPadding).padding(top = 10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // With zero kids the tile falls back to "по справкам" instead of a plural count.
            Stat("Выдано", "${total.shownIssued}", if (total.kids > 0) "${plural(total.kids, "ребёнку", "детям", "детям")}" else "по справкам", Modifier.weight(1f))
            Stat("Отработано", "${total.workedOff}", "были на тренировке", Modifier.weight(1f))
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The deadline appears only when something is waiting and freeUntil is known. It is
            // formatted by dayDotMonth, for example "2026-03-27" becomes "27.03".
            Stat("Ждут", "${total.free}", if (total.free > 0 && total.freeUntil != null) "ещё не записались · до ${dayDotMonth(total.freeUntil)}" else "ещё не записались", Modifier.weight(1f))
            Stat("Сгорело", "${total.shownBurned}", "срок вышел или поздно отменили", Modifier.weight(1f))
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Stat("В перерасчёт", "${total.toRecalc}", "вернули деньгами", Modifier.weight(1f))
            Stat("Записаны", "${total.booked}", "тренировка впереди", Modifier.weight(1f))
        }
        // Each count is included only when positive. With both at zero, extra is empty and no text
        // line is drawn.
        val extra = listOfNotNull(if (total.declined > 0) "отказались ${total.declined}" else null, if (total.withdrawn > 0) "снято ${total.withdrawn}" else null).joinToString(" · ")
        if (extra.isNotEmpty()) {
            // Only the first letter is capitalized, giving for example "Отказались 2 · снято 1".
            Text(extra.replaceFirstChar { it.uppercase() }, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 12.dp))
        }
    }
}

/** Secondary note in the list. */
@Composable
private fun ListNote(text: String) {
    Text(text, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp, modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp))
}

/** Counts joined with " · "; waiting and burned counts are highlighted. */
private fun countsLine(row: RestorationRow) = buildAnnotatedString {
    // Part pairs a text with an optional style. A null style means the text is appended unstyled.
    data class Part(val text: String, val color: SpanStyle?)
    val parts = buildList {
        /**
         * The worked-off count is always included, even at zero, so the line is never empty. The
         * other counts appear only when positive.
         */
        add(Part("отработано ${row.workedOff}", null))
        if (row.booked > 0) add(Part("записаны ${row.booked}", null))
        /**
         * The deadline suffix is added only when freeUntil is present, through orEmpty on the null
         * case.
         */
        if (row.free > 0) add(Part("ждут ${row.free}${row.freeUntil?.let { " до ${dayDotMonth(it)}" }.orEmpty()}",
            SpanStyle(color = Cyan700, fontWeight = FontWeight.SemiBold)))
        if (row.shownBurned > 0) add(Part("сгорело ${row.shownBurned}",
            SpanStyle(color = Magenta700)))
        if (row.toRecalc > 0) add(Part("в перерасчёт ${row.toRecalc}", null))
        if (row.declined > 0) add(Part("отказались ${row.declined}", null))
        if (row.withdrawn > 0) add(Part("снято ${row.withdrawn}", null))
    }
    // The separator goes before every part except the first, so no leading or trailing " · "
    // appears.
    parts.forEachIndexed { i, p ->
        if (i > 0) append(" · ")
        // withStyle limits the span style to this part's text, leaving the separators unstyled.
        if (p.color == null) append(p.text) else withStyle(p.color) { append(p.text) }
    }
}

/**
 * Builds a kid row: an archive tag, a sub line from sick groups and the deleted-certificate
 * source, then CountsRow.
 */
@Composable
private fun KidRow(row: RestorationRow, onClick: (() -> Unit)?) {
    // The tag is present only for archived rows.
    val tag = row.archived.takeIf { it }?.let { "в архиве" }
    // Sub parts that do not apply are dropped. When none remain, sub becomes null and CountsRow
    // omits the line.
    val sub = listOfNotNull(
        row.sickGroups.takeIf { it.isNotEmpty() }?.let { "болел: ${it.joinToString(", ")}" },
        "справка удалена".takeIf { row.source == "sick_leave_deleted" },
    ).joinToString(" · ").takeIf { it.isNotBlank() }
    // Null or blank athlete names fall back to "Без имени".
    CountsRow(
        title = row.athleteName?.takeIf { it.isNotBlank() } ?: "Без имени",
        tag = tag,
        sub = sub,
        row = row,
        onClick = onClick,
    )
}

/**
 * Group and month rows have no archive tag, so this wrapper passes a null tag.
 */
@Composable
private fun TotalsRow(title: String, sub: String?, row: RestorationRow, onClick: (() -> Unit)?) {
    CountsRow(title = title, tag = null, sub = sub, row = row, onClick = onClick)
}

/**
 * Shared row layout for kids, groups and months: a title line with the issued count on the right,
 * the counts line, and an optional sub line.
 */
@Composable
private fun CountsRow(title: String, tag: String?, sub: String?, row: RestorationRow, onClick: (() -> Unit)?) {
    // The whole block is clickable when onClick is set.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .poolBlock(onClick = onClick),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The weight lets the title take the remaining width, which keeps the tag and issued
            // count at the right edge.
            Text(title, color = Ink, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            if (tag != null) Text(tag, color = Neutral700, fontSize = 12.5.sp, lineHeight = 17.sp, modifier = Modifier.padding(start = 8.dp, top = 1.dp))
            Spacer(Modifier.width(10.dp))
            // Shows shownIssued, the same field used for the totals tile and the empty check.
            Text("выдано ${row.shownIssued}", color = Ink, fontSize = 14.sp, lineHeight = 19.sp, fontWeight = FontWeight.SemiBold)
        }
        // countsLine builds styled text, so the waiting and burned counts keep their colors inside
        // this gray line.
        Text(countsLine(row), color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
        if (sub != null) Text(sub, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
    }
}

/** “2026-03-27” → “27.03”; shorter strings are returned unchanged. */
fun dayDotMonth(iso: String): String =
    if (iso.length >= 10) "${iso.substring(8, 10)}.${iso.substring(5, 7)}" else iso

/** Make-up summary lines for sick leave. Returns null when there is nothing to show;
 * the second line is null when it would be blank. */
fun sickMakeupLines(m: SickMakeup): Pair<String, String?>? {
    // Null only when issued, free and otherFree are all zero. Nonzero counts such as burned alone
    // still produce a result.
    if (m.issued == 0 && m.free == 0 && m.otherFree == 0) return null
    // Example: issued 0, free 0, otherFree 3 gives the "не возвращали" first line, with the
    // otherFree note placed in the second line.
    val first = if (m.issued == 0 && m.free == 0) {
        "по больничным не возвращали"
    } else buildString {
        append("к восстановлению ${m.free}")
        // The soonest deadline is shown only when something is free and a date is known.
        if (m.free > 0) m.freeSoonest?.let { append(" (до ${dayDotMonth(it)})") }
        append(", отработано ${m.workedOff}")
    }
    val more = listOfNotNull(
        m.freeUntil?.takeIf { m.free > 1 && m.freeSoonest != null && it != m.freeSoonest }?.let { "последняя — до ${dayDotMonth(it)}" },
        "записаны ${m.booked}".takeIf { m.booked > 0 },
        "сгорело ${m.burned}".takeIf { m.burned > 0 },
        "в перерасчёт ${m.toRecalc}".takeIf { m.toRecalc > 0 },
        "отказались ${m.declined}".takeIf { m.declined > 0 },
        "снято ${m.withdrawn}".takeIf { m.withdrawn > 0 },
        "ещё ${m.otherFree} к восстановлению не по больничному".takeIf { m.otherFree > 0 },
    ).joinToString(" · ")
    // A blank joined string, meaning every optional part was dropped, becomes null rather than an
    // empty second line.
    return first to more.takeIf { it.isNotBlank() }
}

/** Первая загрузка: крутилка на месте списка. */
@Composable
private fun loadingPlaceholder() {
    // Used only when there is no data yet and loading is in progress.
    Loading()
}

/** Восстановлений за период не было. */
@Composable
private fun issuedHintFirst() {
    // Shown together with the spacer below, in place of the list selector, when zero were issued.
    EmptyState(
        "Восстановлений нет",
        "За этот период по справкам тренировки не возвращали. " +
            "Они появляются, когда администратор принимает справку о болезни " +
            "и выбирает «Вернуть тренировками».",
    )
}

/** Отступ под пустым состоянием. */
@Composable
private fun issuedHintSecond() {
    Spacer(Modifier.height(24.dp))
}

/** Пояснение к списку по группам. */
@Composable
private fun groupsHeader() {
    // Placed above the group rows to explain that tapping a group filters the list to its
    // children.
    ListNote(
        "Группа — где ребёнок болел, а не где он сейчас. " +
            "Нажмите на группу — останутся только её дети.",
    )
}

/** Пояснение к списку по месяцам. */
@Composable
private fun monthsHeader() {
    // Placed above the month rows, whose titles come from each row's month.
    ListNote("Месяц — когда ребёнок пропустил тренировку, а не когда её вернули.")
}

/** Отступ под последней строкой. */
@Composable
private fun listFooter() {
    // The last item in the list, added after whichever list is shown.
    Spacer(Modifier.height(28.dp))
}
