/*
 * Shows the admin log of audit entries as a pull-to-refresh list, backed by a JournalViewModel
 * created for this screen from the pool's api. State from the model's flow feeds a header with
 * filters, one status row (loading, error or empty), a row per entry and a footer. Filter, search,
 * refresh and undo actions go back to the model. An undo first passes through a confirmation
 * dialog whose target is kept in local state. Times are shown in a fixed zone as day.month
 * hour:minute.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.delay
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.AuditEntry
import ru.pelvovan.app.data.remote.anketaChangeLines
import ru.pelvovan.app.data.remote.isAnketaEdit
import ru.pelvovan.app.ui.admin.AdminViewModel

/** Часовой пояс, в котором показывается время записей журнала. */
private val poolZone = TimeZone.of("Asia/Tomsk")

@Composable
fun AdminJournalScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val pool = LocalPool.current
    // viewModel() runs the factory only when the current owner has no JournalViewModel yet, so
    // later recompositions reuse the same model and the api it got first.
    val vm: JournalViewModel = viewModel(
        factory = viewModelFactory { initializer { JournalViewModel(pool.api) } },
    )
    JournalBody(vm, onBack)
}

@Composable
private fun JournalBody(model: JournalViewModel, onBack: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    // Holds the entry waiting for confirmation. Null means no dialog is shown.
    var undoTarget by remember { mutableStateOf<AuditEntry?>(null) }
    // Stays false until the first keystroke, so the effect's first run with the starting query
    // does not fire a search.
    var typed by remember { mutableStateOf(false) }

    // Поиск с задержкой 300 мс запускается только после ввода в поле.
    LaunchedEffect(state.query) {
        if (!typed) return@LaunchedEffect
        // Each query change restarts this effect and cancels the pending delay. Only a query left
        // unchanged for 300 ms reaches search().
        delay(300)
        model.search()
    }

    // Both confirm and close reset undoTarget, which removes the dialog. Confirm starts undo
    // first.
    undoTarget?.let { entry ->
        UndoDialog(
            entry = entry,
            onConfirm = { model.undo(entry); undoTarget = null },
            onClose = { undoTarget = null },
        )
    }

    PoolBackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize()) {
        PoolRefreshBox(
            refreshing = state.loading && state.items.isNotEmpty(),
            onRefresh = model::refresh,
        ) {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                item {
                    JournalHead(
                        state = state,
                        model = model,
                        onBack = onBack,
                        onTyped = { typed = true },
                    )
                }
                when {
                    state.loading && state.items.isEmpty() -> item { JournalLoadingItem() }
                    state.error != null && state.items.isEmpty() -> item {
                        ErrorState(
                            title = "Журнал не загрузился",
                            text = state.error,
                            onRetry = model::refresh,
                        )
                    }
                    state.items.isEmpty() -> item { JournalEmpty(state, model) }
                }
                // Keys are entry ids, so rows keep their identity across refreshes. LazyColumn
                // needs these keys to be unique within the list.
                items(state.items, key = { it.id }) { entry ->
                    JournalEntryRow(
                        entry = entry,
                        busy = state.loading,
                        onUndo = { undoTarget = entry },
                    )
                }
                item { JournalFooter() }
            }
        }
        PoolToastHost(message = state.message, onDismiss = model::clearMessage)
    }
}

@Composable
private fun JournalHead(
    state: JournalState,
    model: JournalViewModel,
    onBack: () -> Unit,
    onTyped: () -> Unit,
) {
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        ScreenHeader(title = "Журнал действий", onBack = onBack)
        Text(
            journalNote(state),
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
            color = Neutral700,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        // The chosen half switches the intro text, the empty-state wording and the search
        // placeholder.
        PoolSegment(
            JournalHalf.entries,
            state.half,
            { it.title },
            model::setHalf,
            Modifier.fillMaxWidth(),
            true,
        )
        Spacer(Modifier.height(8.dp))
        // Index 0 means only undoable entries and index 1 means all, so setOnly gets true only for
        // index 0.
        PoolSegment(
            options = listOf("Только отменяемые", "Все"),
            selected = if (state.onlyUndoable) 0 else 1,
            onSelect = { model.setOnly(it == 0) },
        )
        Spacer(Modifier.height(8.dp))
        PoolField(
            value = state.query,
            onValueChange = {
                onTyped()
                model.setQuery(it)
            },
            placeholder = if (state.half == JournalHalf.Staff) "Имя сотрудника" else "Имя клиента",
        )
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * The Clients half always gets its own text whatever the undoable filter is. Only the Staff half
 * splits on onlyUndoable.
 */
private fun journalNote(state: JournalState): String = when {
    state.half == JournalHalf.Clients ->
        "Что делали семьи: заявки, анкеты, справки, ответы о съёмке. Вернуть можно правку анкеты, которая изменила имя ребёнка, — остальное здесь только для истории."
    state.onlyUndoable ->
        "Показано то, что можно вернуть: перенос и отмена тренировки, запись в группу и отчисление."
    else ->
        "Всё, что делали в бассейне. Вернуть можно перенос и отмену тренировки, запись в группу и отчисление."
}

@Composable
private fun JournalEmpty(state: JournalState, model: JournalViewModel) {
    // Any query with visible characters, or the "all" filter, gives a plain "nothing found". For
    // example, onlyUndoable with query "  " is blank, so it falls through to the explanation and
    // the button that switches to all entries.
    if (!state.onlyUndoable || state.query.isNotBlank()) {
        EmptyState("Ничего не найдено")
        return
    }
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.CenterHorizontally) {
        EmptyState(
            title = "Возвращать нечего",
            text = if (state.half == JournalHalf.Staff)
                "Переносов тренировок и записей в группы пока не было."
            else "Правок анкеты, изменивших имя ребёнка, пока не было.",
        )
        PoolButton(
            text = "Показать все действия",
            onClick = { model.setOnly(false) },
            variant = PoolButtonVariant.Ghost,
            compact = true,
        )
    }
}

@Composable
private fun JournalEntryRow(
    entry: AuditEntry,
    busy: Boolean,
    onUndo: () -> Unit,
) {
    // Entries that were already undone are dimmed to 60% opacity.
    val undone = entry.undoneAt != null
    Column(
        Modifier.fillMaxWidth()
            .alpha(if (undone) 0.6f else 1f)
            .poolBlock(),
    ) {
        // When actorName is null or blank, the author shows as "система".
        Text(
            "${journalTime(entry.createdAt)} · ${entry.actorName?.takeIf { it.isNotBlank() } ?: "система"}",
            fontSize = 12.5.sp,
            lineHeight = 16.sp,
            color = Neutral700,
        )
        // A blank title falls back to the raw action value. The dialog uses the same rule.
        Text((if (entry.title.isBlank()) entry.action else entry.title), fontSize = 15.5.sp, lineHeight = 20.sp, color = Ink, fontWeight = FontWeight.SemiBold)
        entry.subject?.takeIf { it.isNotBlank() }?.let {
            Text(it, fontSize = 13.5.sp, lineHeight = 18.sp, color = Neutral700)
        }
        // Строки изменений анкеты.
        entry.anketaChangeLines().forEach { line ->
            Text(line, fontSize = 13.sp, lineHeight = 17.sp, color = Neutral600)
        }
        when {
            undone -> Tag(
                text = "отменено" + entry.undoneName?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                modifier = Modifier.padding(top = 6.dp),
            )
            entry.canUndo -> PoolButton(
                text = if (entry.isAnketaEdit) "Вернуть как было" else "Отменить",
                onClick = onUndo,
                variant = PoolButtonVariant.Ghost,
                fullWidth = true,
                enabled = !busy,
                compact = true,
                modifier = Modifier.padding(top = 2.dp),
            )
            else -> entry.undoRefusal?.takeIf { it.isNotBlank() }?.let {
                Text(it, fontSize = 13.sp, lineHeight = 17.sp, color = Neutral600, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/**
 * Shows the entry and its form changes before the undo runs. The buttons and warning text switch
 * to the name-restore wording for form edits.
 */
@Composable
private fun UndoDialog(
    entry: AuditEntry,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    // Read once so the title, confirm button and warning text all pick the same wording.
    val anketaEdit = entry.isAnketaEdit
    PoolDialog(
        title = if (anketaEdit) "Вернуть как было?" else "Отменить действие?",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                if (anketaEdit) "Вернуть" else "Отменить",
                onClick = onConfirm,
                fullWidth = true,
            )
        },
    ) {
        Text(
            (if (entry.title.isBlank()) entry.action else entry.title) +
                (entry.subject?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()),
            fontSize = 15.sp, lineHeight = 21.sp, color = Ink,
        )
        entry.anketaChangeLines().forEach { line ->
            Text(line, fontSize = 14.sp, lineHeight = 19.sp, color = Ink, modifier = Modifier.padding(top = 4.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            if (anketaEdit)
                "Имя вернётся в карточку и анкету, квитанции перевыпустятся на прежнее имя, родитель получит сообщение."
            else
                "Система вернёт сделанное. Если действие задело родителей, им уйдёт уведомление.",
            fontSize = 14.sp, lineHeight = 19.sp, color = Neutral700,
        )
    }
}

/**
 * Any parse or conversion failure is caught and shown as "—" instead of crashing the row.
 */
private fun journalTime(value: String): String = runCatching {
    val ts = Instant.parse(value).toLocalDateTime(poolZone)
    "${ts.dayOfMonth.two()}.${ts.monthNumber.two()} ${ts.hour.two()}:${ts.minute.two()}"
}.getOrDefault("—")

/**
 * Pads one-digit numbers with a leading zero: 7 gives "07", 12 stays "12".
 */
private fun Int.two(): String = if (this < 10) "0$this" else "$this"

/** Первая загрузка журнала: крутилка на месте списка. */
@Composable
private fun JournalLoadingItem() {
    // Shown only from JournalBody's loading-with-empty-list branch.
    Loading()
}

/** Отступ под последней записью. */
@Composable
private fun JournalFooter() {
    Spacer(Modifier.height(24.dp))
}
