/*
 * Hosts the staff events section. It collects the EventsViewModel state once and hands the same
 * snapshot to whichever sub-tab is showing. A local flag picks between the timetable and the
 * events list, and a load error replaces only the list with an error block whose retry calls
 * model.load.
 */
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
    // The screen starts on the timetable. The flag is kept with plain remember, so the choice
    // lasts while this composable stays in composition and resets to the timetable once it leaves
    // and returns.
    var showTimetable by remember { mutableStateOf(true) }
    val tabs = listOf("Расписание", "События")

    Column(verticalArrangement =  Arrangement.spacedBy(0.dp), modifier = Modifier.Companion.fillMaxWidth()) {
        // Index 0 must stay the timetable tab, matching the order of tabs.
        TabRow(selectedTabIndex = if (showTimetable) 0 else 1) {
            // A tab is selected when the flag matches whether this is the first tab. Clicking the
            // second tab (i = 1) sets showTimetable to false, which switches the content below.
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
                    // The retry gets a bound reference to model.load, so it reloads through the
                    // same view model that holds the error being shown.
                    ErrorState("Список не загрузился", state.error, model::load)
                }
            }
        } else {
            // openPay is passed on as onOpen. openTimetable is the caller's callback and is
            // separate from the local tab flag above.
            AdminEventsList(model = model, state = state, onOpen = openPay, openTimetable = openTimetable)
        }
    }
}
