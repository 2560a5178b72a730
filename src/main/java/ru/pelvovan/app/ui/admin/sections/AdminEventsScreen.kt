package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus
import ru.pelvovan.app.ui.admin.AdminViewModel

private const val COVER_PX = 640

private val COVER_MIMES = setOf("image/jpeg", "image/png")

/** Просмотр событий: pull-to-refresh включён. */
@Composable
fun AdminEventsScreen(model: AdminViewModel, onBack: () -> Unit) {
    val pool = LocalPool.current
    val eventsModel = viewModel { EventsViewModel(pool.api) }
    val state by eventsModel.state.collectAsStateWithLifecycle()

    // Пикер обложки; обложка на время диалога создания хранится в EventsViewModel.
    var showCover by remember { mutableStateOf(false) }
    // A null file from a cancelled pick is ignored and keeps the current cover.
    val pickFromLibrary = rememberFilePicker { file -> file?.let(eventsModel::pickCover) }

    // Открытое мероприятие — весь экран уходит в ростер; назад — к списку.
    state.open?.let {
        EventRosterScreen(eventsModel, model, eventsModel::closeEvent)
        return
    }
    PoolBackHandler(onBack = onBack)
    // Диалог создания мероприятия.
    if (showCover) {
        EventDialog(
            existing = null,
            photo = state.cover,
            onPickPhoto = pickFromLibrary,
            onDropPhoto = eventsModel::dropCover,
            onSave = {
                eventsModel.create(it)
                eventsModel.endCover()
                showCover = false
            },
            onDismiss = { eventsModel.endCover(); showCover = false },
        )
    }

    Box(Modifier.fillMaxSize()) {
        // The pull indicator shows only while reloading a non-empty list; the first load uses the
        // placeholder below instead, so two spinners never appear.
        PoolRefreshBox(state.loading && state.items.isNotEmpty(), eventsModel::refresh) {
            LazyColumn(Modifier.fillMaxWidth()) {
                item {
                    Column(
                        Modifier.padding(horizontal = PoolScreenPadding),
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                    ) {
                        ScreenHeader("Мероприятия", onBack = onBack)
                        // The cover session starts before the dialog opens.
                        PoolButton("Мероприятие", { eventsModel.startCover(null); showCover = true }, iconRes = Res.drawable.ic_plus)
                        Spacer(Modifier.height(8.dp))
                    }
                }
                when {
                    state.loading && state.items.isEmpty() -> item { LoadingPlaceholder() }
                    state.error != null && state.items.isEmpty() -> item { ListErrorItem(eventsModel, state) }
                    state.items.isEmpty() -> item { EmptyPlaceholder() }
                }
                // Keys keep each row's state across refreshes. LazyColumn throws if two events
                // share an id.
                items(state.items, key = { it.id }) { event ->
                    EventItem(event, eventsModel)
                }
                item { ListFooter() }
            }
        }
        PoolToastHost(state.message, eventsModel::clearMessage)
    }
}
