package ru.pelvovan.app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.PoolScreenPadding

// Support inbox: lists support threads and opens the dialogs for choosing a recipient.
@Composable
fun SupportInboxScreen(viewModel: SupportViewModel, onBack: () -> Unit) {
    // The State object is kept alongside the delegated value because errorItem takes the State
    // itself.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val state by uiState
    // While a thread is open the inbox is replaced by it and returns early, so the inbox back
    // handler below is not registered and back closes the thread instead.
    if (state.open != null) { SupportThreadScreen(model = viewModel, onBack = viewModel::closeThread); return }
    PoolBackHandler(onBack = onBack)
    val threads = state.threads
    // Counts threads that have at least one waiting message, not the total number of waiting
    // messages.
    val waiting = threads.count { it.waiting > 0 }
    // pendingPick sentinels: "pick-admin" / "pick-coach" open the directory
    // dialog; any other value ("admins" / "coaches" / "clients") is passed
    // to the write dialog as the recipient.
    val pickState = remember { mutableStateOf<String?>(null) }
    // The MutableState object, not just its value, is passed to onPersonPicked so the picker can
    // change or clear the pending choice.
    var pendingPick by pickState
    // Only one dialog shows at a time, because pendingPick holds a single value; closing either
    // dialog resets it to null.
    when (val pick = pendingPick) {
        null -> {}
        "pick-admin", "pick-coach" -> SupportPickDialog(
            model = viewModel, s = state, admin = pick == "pick-admin",
            onPick = { person -> onPersonPicked(viewModel, pickState, person) },
            onClose = { pendingPick = null },
        )
        else -> SupportWriteDialog(
            model = viewModel, s = state, to = pick, onClose = { pendingPick = null },
        )
    }
    // The refresh indicator shows only when threads are already listed; the first load uses the
    // placeholder below instead.
    PoolRefreshBox(
        isRefreshing = state.loading && state.threads.isNotEmpty(),
        onRefresh = viewModel::refresh,
    ) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                val headline = if (waiting > 0) {
                    plural(waiting, "разговор ждёт", "разговора ждут", "разговоров ждут") + " ответа"
                } else {
                    "все ответы даны"
                }
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader(title = "Техподдержка", subtitle = headline, onBack = onBack)
                    Text(
                        "Родители и сотрудники пишут из приложения или кабинета: что не работает или неудобно. " +
                            "Ответ приходит им уведомлением. Гости пишут с главной страницы сайта — им отвечают " +
                            "по телефону или почте из обращения. Деньги и справки — не сюда: с ними семья идёт к " +
                            "администратору.",
                        modifier = Modifier.padding(bottom = 6.dp),
                        color = Neutral700,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                    )
                    Text(
                        "Кому написать",
                        modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                        color = Ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    FlowRow(
                        modifier = Modifier.padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        PoolButton("Администратору",
                            { pendingPick = "pick-admin" },
                            variant = PoolButtonVariant.Secondary, fullWidth = true)
                        PoolButton("Тренеру",
                            { pendingPick = "pick-coach" },
                            variant = PoolButtonVariant.Secondary, fullWidth = true)
                        PoolButton("Всем администраторам",
                            { pendingPick = "admins" },
                            variant = PoolButtonVariant.Secondary, fullWidth = true)
                        PoolButton("Всем тренерам",
                            { pendingPick = "coaches" },
                            variant = PoolButtonVariant.Secondary, fullWidth = true)
                        PoolButton("Всем клиентам",
                            { pendingPick = "clients" },
                            variant = PoolButtonVariant.Secondary, fullWidth = true)
                    }
                }
            }
            // Loading, error and empty placeholders appear only with no threads, so a failed
            // refresh keeps the existing list visible.
            if (state.loading && state.threads.isEmpty()) {
                item { loadingPlaceholder() }
            } else if (state.error != null && state.threads.isEmpty()) {
                item { errorItem(viewModel, uiState, this) }
            } else if (state.threads.isEmpty()) {
                item { emptyPlaceholder() }
            }
            // The key is clientId, so each client must have at most one thread; LazyColumn throws
            // on duplicate keys.
            items(state.threads, key = { it.clientId }) { thread ->
                SupportThreadItem(model = viewModel, thread = thread)
            }
            item { footerPlaceholder() }
        }
    }
}
