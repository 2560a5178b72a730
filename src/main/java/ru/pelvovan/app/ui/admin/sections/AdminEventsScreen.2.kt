package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.StaffEvent

/** Сборная экрана: подвкладки «Расписание» / «События», под ними — нужный раздел. */
@Composable
internal fun AdminEventsScreen(
    model: EventsViewModel, openPay: (String) -> Unit, openTimetable: () -> Unit, openDiag: () -> Unit,
) {
    val state by model.state.collectAsState()
    var showTimetable by remember { mutableStateOf(true) }
    val tabs = listOf("Расписание", "События")

    Column(verticalArrangement =  Arrangement.spacedBy(0.dp), modifier = Modifier.Companion.fillMaxWidth()) {
        // Index 0 must stay the timetable tab, matching the order of tabs.
        TabRow(selectedTabIndex = if (showTimetable) 0 else 1) {
            tabs.forEachIndexed { i, title ->
                Tab(selected = showTimetable == (i == 0), onClick = { showTimetable = i == 0 },
                    text = { Text(title) })
            }
        }
        // The error state only replaces the list tab; the timetable is drawn even after a failed
        // load.
        if (showTimetable) {
            AdminEventsTimetable(model = model, state = state, openDiag = openDiag)
        } else if (state.error != null) {
            // Список не загрузился — показываем ошибку с повтором загрузки
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                item {
                    ErrorState("Список не загрузился", state.error, model::load)
                }
            }
        } else {
            AdminEventsList(model = model, state = state, onOpen = openPay, openTimetable = openTimetable)
        }
    }
}

/** Строка события: название, цена, даты, прошло/закрыта, отбивки «записано/оплатили». */
@Composable
private fun EventRow(event: StaffEvent, onOpen: () -> Unit) {
    // Single-day events have no end date, so the start date counts as the last day; with a strict
    // comparison the event is marked passed only from the day after it ends.
    val last = event.endsOn ?: event.startsOn
    val passed = last < today()
    Column(verticalArrangement =  Arrangement.Top, horizontalAlignment = Alignment.Companion.Start, modifier = Modifier.fillMaxWidth().poolBlock(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.Companion.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(event.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Text(money(event.price), fontSize = 14.sp, lineHeight = 18.sp, color = Ink)
        }
        // listOfNotNull drops the flags that do not apply, so the separator never appears twice or
        // at the ends.
        val meta = listOfNotNull(whenText(event), if (passed) "прошло" else null,
            if (!event.active) "запись закрыта" else null).joinToString(" · ")
        Text(meta, fontSize = 13.sp, lineHeight = 17.sp, color = Neutral700)
        Row(verticalAlignment = Alignment.Companion.Top, modifier = Modifier.padding(top = 5.dp)) {
            // Green only when at least one person signed up and every one of them paid, so an
            // event with no signups stays in the waiting style.
            Tag("записано ${event.signed} · оплатили ${event.paid}",
                if (event.signed > 0 && event.paid == event.signed) RowStatus.Ok else RowStatus.Wait)
            if (event.onSite) { Spacer(Modifier.width(6.dp)); Tag("на сайте", RowStatus.Ok) }
            Spacer(Modifier.width(6.dp))
            // Any mode other than the three known codes is labelled as online payment.
            Tag(event.payModes.joinToString(" · ") { when (it) {
                "phone" -> "по номеру телефона"; "cash" -> "наличными"; "coach" -> "наличными тренеру"; else -> "онлайн" } },
                RowStatus.Info)
        }
    }
}

/** «Когда» события для строки. */
private fun whenText(event: StaffEvent): String {
    val end = event.endsOn
    // A range is shown only when the end date exists and differs from the start, so an end equal
    // to the start prints one date.
    return if (end != null && end != event.startsOn) "${formatDate(event.startsOn)} — ${formatDate(end)}"
    else formatDate(event.startsOn)
}
