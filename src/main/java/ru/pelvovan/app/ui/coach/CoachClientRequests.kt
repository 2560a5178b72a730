/*
 * Shows the coach's own child requests from CoachRequestsViewModel state, under a header that
 * counts them by status. The list is reloaded once when the screen first appears, through a
 * LoadRequests action remembered per view model. Each item in state.items becomes a CoachDeed
 * drawn by DeedRow. A request counts as returned only when its reviewNote is not blank, and only
 * returned rows get a fix button that goes through OpenRequestFix.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader

/** «Мои заявки»: дети, которых тренер добавил, и что с ними решил администратор; возвращённую — исправить. */
@Composable
fun CoachClientRequests(requests: CoachRequestsViewModel, onBack: () -> Unit) {
    val state by requests.state.collectAsStateWithLifecycle()
    // Keyed on requests, so recompositions reuse the same action; LaunchedEffect(Unit) calls it
    // only once, when the screen enters composition.
    val reload = remember(requests) { LoadRequests(requests) }
    LaunchedEffect(Unit) { reload() }
    PoolBackHandler(onBack = onBack)
    val c = state.counts
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader(
                    "Мои заявки",
                    "на проверке ${c.pending} · вернули ${c.returned} · приняты ${c.approved} · отклонены ${c.rejected}",
                    onBack = onBack,
                )
            }
        }
        when {
            // The spinner shows only before the first load finishes, so a later reload keeps the
            // rows on screen. An empty list shows the empty state even while a reload is running.
            state.loading && !state.loaded -> item(content = ComposableSingletonsCoachClientRequests.loadingItem)
            state.items.isEmpty() -> item(content = ComposableSingletonsCoachClientRequests.noRequestsEmptyState)
        }
        // Rows without a note show as Wait whatever else the row holds. Null name parts are
        // dropped, so a row with only lastName "Иванов" gets the title "Иванов".
        items(state.items, key = { it.id }, contentType = RequestGroupNullKey) { row ->
            val returned = !row.reviewNote.isNullOrBlank()
            DeedRow(
                CoachDeed(
                    status = if (returned) RowStatus.Crit else RowStatus.Wait,
                    title = listOfNotNull(row.lastName, row.firstName).joinToString(" "),
                    subtitle = listOfNotNull(row.parentName, row.phone).joinToString(" · "),
                    note = row.reviewNote?.takeIf { returned }?.let { "Вернули: «$it»" },
                    actions = if (returned) {
                        { PoolButton("Исправить", remember(row) { OpenRequestFix(requests, row) }, compact = true) }
                    } else null,
                ),
            )
        }
        item(content = ComposableSingletonsCoachClientRequests.spacer)
    }
}
