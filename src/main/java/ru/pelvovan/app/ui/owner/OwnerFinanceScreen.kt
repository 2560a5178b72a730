package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.SubScreenHeader

@Composable
fun OwnerFinanceScreen(
    viewModel: OwnerFinanceViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var showNewExpense by remember { mutableStateOf(false) }

    // The new-expense form replaces the whole screen while it is open
    if (showNewExpense) {
        OwnerNewExpenseScreen(viewModel) { showNewExpense = false }
        return
    }
    // Registered only after the form check, so while the form is open this screen's back handler
    // is not active.
    PoolBackHandler(onBack = onBack)
    val data = state.data
    // The full-screen spinner shows only on first load; once a report exists, reloading keeps it
    // on screen under the pull-to-refresh indicator.
    if (state.loading && data == null) {
        Loading()
        return
    }
    // A blank error text falls back to the connection hint.
    if (data == null) {
        ErrorState(
            "Отчёт не загрузился",
            state.error?.takeIf { it.isNotBlank() } ?: "Проверьте связь с бассейном",
            onRetry = viewModel::refresh,
        )
        return
    }
    val report = data.report

    PoolRefreshBox(isRefreshing = state.loading, onRefresh = viewModel::refresh) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
        ) {
            item {
                SubScreenHeader(title = "Финансы", subtitle = formatPeriod(report.from, report.to), onBack = onBack)
            }
        }
    }
}
