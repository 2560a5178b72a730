/*
 * Lists athletes who lack a health certificate, a payment or a contract form, split into tabs with
 * counts, and lets staff call a parent, send a reminder or record a paper certificate.
 * MissingScreen keeps all state in remembered Compose state: the loaded rows, the error, the
 * selected tab, a sending flag and two sets that mark rows acted on during this visit. load
 * fetches the whole list in one call. remind and paper each post one request and then call load,
 * so the list is refetched after every action. The private extensions on Missing decide tab
 * membership, sort order and the note line.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.round

import kotlinx.coroutines.launch

import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.MissingRow
import ru.pelvovan.app.data.remote.PaperCertRequest
import ru.pelvovan.app.data.remote.RemindRequest
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.healthIssueText
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700

/**
 * When only is given, the screen opens on that tab. When only is null, the first successful load
 * picks the tab. None of this state survives leaving the composition, because it uses remember
 * rather than rememberSaveable.
 */
@Composable
fun MissingScreen(only: Missing?, onBack: () -> Unit) {
    val container = LocalPool.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(only ?: Missing.CERT) }
    // Null means no load has succeeded yet. A later failed load keeps the previous list and only
    // sets error, so rows never return to null.
    var rows by remember { mutableStateOf<List<MissingRow>?>(null) }
    // Shown on screen only while rows is null. Once a list exists, an error stays invisible until
    // the next successful load clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // Напоминания, отправленные в этот заход, — ключи «вид-id».
    var reminded by remember { mutableStateOf(emptySet<String>()) }
    // Пока идёт отправка, новую не запускаем.
    var sending by remember { mutableStateOf(false) }
    // Кому в этот заход записали допуск по бумажной справке.
    var onPaper by remember { mutableStateOf(emptySet<String>()) }
    // Starts true so the first frame shows the spinner rather than an empty error branch.
    var loading by remember { mutableStateOf(true) }

    PoolBackHandler(onBack = onBack)

    // Sets loading before launching so the refresh indicator appears at once. Loading is cleared
    // on both success and failure. For example, with no row matching the first entry but some
    // matching UNPAID, the first load with only null switches tab to UNPAID.
    fun load() {
        loading = true
        scope.launch {
            try {
                // One call returns the rows for every tab; the tabs only filter this list locally.
                val fresh = container.api.missing().items
                // Вкладку подбираем только при первой загрузке
                val firstLoad = rows == null
                // Must run after firstLoad is read, otherwise every load would look like a repeat
                // one and the tab would never be chosen.
                rows = fresh
                error = null
                // Без заданной вкладки открываем первую, где кто-то есть.
                if (only == null && firstLoad) tab = Missing.entries.firstOrNull { m -> fresh.any { m.matches(it) } } ?: Missing.CERT
            } catch (e: Throwable) {
                error = e.userMessage()
            }
            loading = false
        }
    }

    // Ignored for an empty id list or while another request is in flight. Keys combine kind and
    // id, so reminding someone about payment does not mark their certificate row.
    fun remind(what: Missing, ids: List<String>) {
        if (ids.isEmpty() || sending) return
        sending = true
        scope.launch {
            try {
                container.api.remind(RemindRequest(kind = what.kind, athleteIds = ids))
                // Keys are added only after the request succeeds, so a failed send leaves the
                // reminder button in place.
                reminded = reminded + ids.map { "${what.kind}-$it" }
            } catch (e: Throwable) {
                error = e.userMessage()
            }
            // Cleared before reloading, so the buttons re-enable while the refetch is still
            // running.
            sending = false
            // Runs even after a failure, so reminder dates come from the server either way.
            load()
        }
    }

    // Guarded by the same sending flag as remind, so at most one of the two requests runs at a
    // time.
    fun paper(row: MissingRow) {
        if (sending) return
        sending = true
        // Вид допуска зависит от того, нужна ли справка.
        val doc = if (row.certRequired == false) "clearance" else "enterobiasis"
        val id = row.id
        scope.launch {
            try {
                container.api.paperCertificate(PaperCertRequest(id, doc))
                // Keyed by bare id, without a kind prefix, because this action exists only on the
                // certificate tab.
                onPaper = onPaper + id
            } catch (e: Throwable) {
                error = e.userMessage()
            }
            sending = false
            load()
        }
    }

    // Keyed on Unit, so it fires once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) { load() }

    // Индикатор обновления — только когда список уже есть; первую загрузку показывает Loading.
    val list = rows
    // On the very first load, list is null and the Loading item shows progress instead. A pull
    // after data exists sets this to true.
    val refreshing = loading && list != null

    PoolRefreshBox(refreshing = refreshing, onRefresh = { load() }) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Кому напомнить", onBack = onBack)
                }
            }

            when {
                // Reached only before the first success. A null error means the request is still
                // pending; otherwise the retry button calls load again.
                list == null -> item {
                    val message = error
                    if (message == null) {
                        Loading()
                    } else {
                        ErrorState(
                            title = "Не удалось загрузить",
                            text = message,
                            onRetry = { load() },
                        )
                    }
                }
                else -> {
                    item {
                        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                            // Counts come from the full list, not from shown. A tab with three
                            // matching rows reads as its title, a middle dot and 3.
                            val tabs = Missing.entries.map { tabFor ->
                                "${tabFor.title} · ${list.count { tabFor.matches(it) }}"
                            }
                            PoolSegment(
                                options = tabs,
                                selected = Missing.entries.indexOf(tab),
                                onSelect = { tab = Missing.entries[it] },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                    // Сначала те, кому ещё не напоминали, затем — по давности напоминания.
                    val shown = list.filter { tab.matches(it) }
                        .sortedBy { tab.remindedAt(it) }
                    if (shown.isEmpty()) {
                        item {
                            Column(
                                Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    "Всех в списке обошли", color = Ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    } else {
                        // The key includes the tab kind, so the same athlete appearing on two tabs
                        // gets distinct item identities when switching tabs.
                        items(shown.size, key = { "${tab.kind}-${shown[it].id}" }) { index ->
                            val row = shown[index]
                            val justReminded = "${tab.kind}-${row.id}" in reminded
                            // Read from the server data for this tab. justReminded covers sends
                            // from this visit that the reload may not reflect yet.
                            val last = tab.remindedAt(row)

                            Column(Modifier.fillMaxWidth().poolBlock()) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            "${row.name}${row.birthYear?.let { ", $it" } ?: ""}",
                                            color = Ink,
                                            fontSize = 15.5.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            lineHeight = 20.sp,
                                        )
                                        // An expulsion date takes precedence over the gone flag.
                                        // The group name is appended only for expelled rows.
                                        val tag = row.expelledOn?.let { "отчислен(а) ${formatDate(it)}" }
                                            ?: if (row.gone) "не в группе" else null
                                        if (tag != null) {
                                            val group = row.groupName?.takeIf { row.expelledOn != null }
                                                ?.let { " из «$it»" } ?: ""
                                            Text(
                                                "$tag$group",
                                                color = Magenta700,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.SemiBold,
                                                lineHeight = 17.sp,
                                            )
                                        }
                                        // A blank phone shows a fallback text instead of being
                                        // formatted.
                                        val phone = row.parentPhone.takeIf { it.isNotBlank() }
                                            ?.let { formatPhone(it) }
                                            ?: "телефон не указан"
                                        Text(
                                            "${tab.note(row)} · $phone",
                                            color = Neutral700,
                                            fontSize = 13.sp,
                                            lineHeight = 17.sp,
                                        )
                                    }
                                    // The dial string keeps only digits and prefixes a plus. For
                                    // example, "(12) 34-56" becomes "tel:+123456".
                                    if (row.parentPhone.isNotBlank()) {
                                        Spacer(Modifier.width(12.dp))
                                        PoolButton(
                                            text = "Позвонить",
                                            onClick = { openUrl("tel:+${row.parentPhone.filter(Char::isDigit)}") },
                                            variant = PoolButtonVariant.Secondary,
                                            fullWidth = false,
                                            icon = Res.drawable.ic_phone,
                                        )
                                    }
                                }

                                FlowRow(
                                    modifier = Modifier.padding(top = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    // Справка ещё на проверке — напоминать не о чем.
                                    if (tab == Missing.CERT && row.healthStatus == "pending") {
                                        Note("справка на проверке — примите её в «Справках»")
                                    } else if (justReminded) {
                                        Note("напомнили только что")
                                    } else if (last != null) {
                                        Note("напомнили ${formatDate(last)}")
                                        // A row that was reminded before shows its date and still
                                        // offers a repeat reminder.
                                        PoolButton(
                                            text = "Ещё раз",
                                            onClick = { remind(tab, listOf(row.id)) },
                                            variant = PoolButtonVariant.Ghost,
                                            fullWidth = true,
                                            enabled = !sending,
                                        )
                                    } else {
                                        PoolButton(
                                            text = tab.remind,
                                            onClick = { remind(tab, listOf(row.id)) },
                                            variant = PoolButtonVariant.Ghost,
                                            fullWidth = true,
                                            enabled = !sending,
                                        )
                                    }

                                    // «Приняли на бумаге» — только для справки.
                                    if (tab == Missing.CERT) {
                                        // Checked against ids recorded in this visit, so the note
                                        // replaces the button until the screen is left.
                                        if (row.id in onPaper) {
                                            Note("допуск записан")
                                        } else {
                                            PoolButton(
                                                text = "Приняли на бумаге",
                                                onClick = { paper(row) },
                                                variant = PoolButtonVariant.Ghost,
                                                fullWidth = true,
                                                enabled = !sending,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        item { Spacer(Modifier.height(12.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * Small secondary text used in the action row of each item.
 */
@Composable
private fun Note(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
        color = Neutral700,
        fontSize = 12.5.sp,
        lineHeight = 16.sp,
    )
}

/**
 * A known cleared value alone decides membership: false puts the row in the tab and true keeps it
 * out. With cleared null, the row counts when it has no certificate and certRequired is true or
 * null.
 */
private fun Missing.matches(row: MissingRow): Boolean = when (this) {
    Missing.CERT -> row.cleared?.let { !it } ?: (row.noCert && row.certRequired != false)
    Missing.UNPAID -> row.unpaid
    Missing.DOCS -> row.noDocs
}

/**
 * Null means no reminder of this kind has been recorded, which sorts the row to the top of its
 * tab.
 */
private fun Missing.remindedAt(row: MissingRow): String? = when (this) {
    Missing.CERT -> row.remindedCert
    Missing.UNPAID -> row.remindedPayment
    Missing.DOCS -> row.remindedDocs
}

/**
 * The health issue text is used only when a certificate is not required and clearance is known.
 * Otherwise the note shows the expiry date, or says there was no certificate.
 */
private fun Missing.note(row: MissingRow): String = when (this) {
    Missing.CERT -> when {
        row.certRequired == false && row.cleared != null -> healthIssueText(row.healthStatus)
        else -> row.certValidTo?.let { "справка истекла ${formatDate(it)}" } ?: "справки не было"
    }
    Missing.UNPAID -> unpaidNote(row)
    Missing.DOCS -> "анкета для договора не заполнена"
}

/**
 * Checks run in order: unbilled first, then the unpaid months, then the paid-through date.
 */
private fun unpaidNote(row: MissingRow): String {
    // Не выставленный счёт — не долг.
    if (row.unbilled) {
        // Names only the first unpaid month, falling back to a generic phrase when the list is
        // missing or empty.
        val month = row.unpaidMonths?.firstOrNull()?.let(::monthName) ?: "этот месяц"
        return "квитанция за $month не выставлена, оплаты нет"
    }
    val unpaidMonths = row.unpaidMonths?.takeIf { it.isNotEmpty() }
    if (unpaidMonths != null) {
        val months = unpaidMonths.joinToString(", ") { monthName(it) }
        // Two or more months take the plural verb, for example two month names joined by a comma.
        val verb = if (unpaidMonths.size > 1) "не оплачены" else "не оплачен"
        // Sums below 1.0 are hidden. Others are rounded to a whole amount: 1499.6 shows as
        // money(1500).
        val sum = row.owed?.takeIf { it >= 1.0 }?.let { " · ${money(round(it).toLong())}" } ?: ""
        return "$verb $months$sum"
    }
    // Reached when nothing is unbilled and no months are listed. It shows the paid-through date,
    // or says there was no payment.
    return row.paidTo?.let { "оплачено по ${formatDate(it)}" } ?: "оплаты не было"
}
