/*
 * Shows the admin summary as one lazy list: a header, one item per staff member built from the
 * loaded summary, then one occupancy item per summary group, and a bottom spacer. It only reads
 * AdminViewModel.state and never loads data itself. A missing summary shows a loading item while
 * state.loading is set, and otherwise an error with a retry that calls refresh.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker

/**
 * «Сводка» администратора: сотрудники с нагрузкой тренеров и наполняемость групп. Данные — из
 * сводки `dashboard/summary` и списка сотрудников, которые [AdminViewModel.refresh] уже загрузил.
 */
@Composable
fun AdminSummaryScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    PoolBackHandler(onBack = onBack)
    // The State holder itself, not just its value, is passed to the group items, so they read the
    // current state when they compose.
    val stateDelegate = viewModel.state.collectAsStateWithLifecycle()
    val state = stateDelegate.value
    val summary = state.summary
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader(title = "Сводка", onBack = onBack)
                // The "Сотрудники" kicker is shown only once a summary exists, matching the branch
                // below that lists staff.
                if (summary != null) SectionKicker("Сотрудники")
            }
        }
        when {
            // Loading is shown only while there is no summary yet. A refresh over an existing
            // summary keeps showing the old data.
            summary == null && state.loading -> item(content = ComposableSingletonsAdminScreens.loadingItem)
            // Without a summary and not loading, the last load failed. The retry re-runs the full
            // refresh.
            summary == null -> item { ErrorState("Сводка не загрузилась", state.error, viewModel::refresh) }
            else -> {
                val staff = state.staff
                // The staff list comes from state.staff, not from the summary, so its length
                // follows the staff list that was loaded.
                items(staff.size, contentType = AdminSummaryContentType(AdminSummaryNullKey, staff)) { i ->
                    AdminSummaryItem(staff, summary)(this, i)
                }
                val fills = summary.groups
                // The occupancy kicker is added only when the summary has at least one group. The
                // items call below then adds nothing for an empty list.
                if (fills.isNotEmpty()) item(content = ComposableSingletonsAdminScreens.groupOccupancyKicker)
                items(
                    fills.size,
                    contentType = AdminSummaryItemContentType(AdminSummaryItemNoKey, fills),
                    itemContent = { i -> AdminSummaryItemContent(fills, stateDelegate).invoke(this, i) },
                )
            }
        }
        // The bottom spacer is added in every branch, including loading and error.
        item(content = ComposableSingletonsAdminScreens.occupancyBottomSpacer)
    }
}
