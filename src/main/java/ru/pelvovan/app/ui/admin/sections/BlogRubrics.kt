/*
 * Shows the settings subpage for the blog's rubrics and sends every change through the view model.
 * The page asks for the list once. It shows a loader or a retryable error until `state.rubrics`
 * arrives. Then it splits the list into active rubrics, which can be moved and edited, and removed
 * rubrics, which can be restored. Three saveable flags decide which dialog is open: `showCreate`,
 * `editId` and `removeId`. Each save or remove call gets a lambda that clears its own flag. While
 * `state.saving` is true, every action button is disabled and errors are hidden.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.BlogRubric
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus

/** Предел длины названия рубрики. */
private const val RUBRIC_TITLE_MAX = 120

/**
 * Подстраница настроек с рубриками блога: создать, переименовать, задать порядок и
 * убрать рубрику; убранные рубрики можно вернуть.
 */
@Composable
fun BlogRubricsPage(
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    onClose: () -> Unit,
) {
    // The `Unit` key makes this run once when the page enters composition, not on every
    // recomposition. The error state's retry button calls the same `loadRubrics` again.
    LaunchedEffect(Unit) { vm.loadRubrics() }

    // These flags are saved across configuration changes, so an open dialog comes back after
    // rotation. The dialogs store rubric ids rather than objects and look them up in the current
    // list each time.
    var showCreate by rememberSaveable { mutableStateOf(false) }
    var editId by rememberSaveable { mutableStateOf<String?>(null) }
    var removeId by rememberSaveable { mutableStateOf<String?>(null) }

    val listState = state.rubrics
    // A null list means nothing has arrived yet. `rubricsFailed` decides between the error and the
    // spinner. The early return also means no dialog can open before the list exists.
    if (listState == null) {
        Column(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(title = "Рубрики", onBack = onClose)
            val failure = state.rubricsFailed
            if (failure != null) {
                ErrorState("Рубрики не загрузились", text = failure, onRetry = vm::loadRubrics)
            } else {
                Loading()
            }
        }
        return
    }

    // Активные рубрики двигают стрелками, убранные идут отдельным списком ниже.
    val active = listState.items.filter { it.active }
    // Both filters keep the order of `items`, so the active list shows the rubrics in their stored
    // order.
    val removed = listState.items.filter { !it.active }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(
                title = "Рубрики",
                subtitle = "Полезная информация",
                onBack = onClose,
            )
            SettingsNote(
                "По рубрикам разложены статьи на сайте; порядок — как вкладки там, слева направо. " +
                    "Статью кладут в рубрику в самой статье.",
            )
            Spacer(Modifier.height(10.dp))
            PoolButton(
                text = "Новая рубрика",
                onClick = { vm.clearError(); showCreate = true },
                icon = Res.drawable.ic_plus,
                enabled = !state.saving,
            )
            Spacer(Modifier.height(6.dp))
            // Ошибку показывают здесь, только пока не открыт ни один диалог.
            if (!showCreate && editId == null && removeId == null) {
                // `takeUnless` turns the error into null while a request runs, so an old message
                // disappears during saving. While a dialog is open, the dialog shows the error
                // itself, so the error never appears twice.
                SettingsError(state.error.takeUnless { state.saving })
            }
        }

        // This checks only the active list, so the empty message appears even when there are
        // removed rubrics below it.
        if (active.isEmpty()) {
            EmptyState(
                title = "Рубрик нет",
                text = "Статьи на сайте идут одним списком. Заведите первую рубрику.",
            )
        }
        // `first` and `last` are counted inside the active list, not in `items`. With three active
        // rubrics, index 0 gets a disabled up button and index 2 gets a disabled down button.
        // `onMove` passes -1 for up and 1 for down.
        active.forEachIndexed { index, rubric ->
            RubricRow(
                rubric = rubric,
                first = index == 0,
                last = index == active.lastIndex,
                enabled = !state.saving,
                onMove = { direction -> vm.moveRubric(rubric.id, direction) },
                onEdit = { vm.clearError(); editId = rubric.id },
            )
        }
        if (removed.isNotEmpty()) {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                SectionKicker("Убранные")
                SettingsNote(
                    "Статьи в них остались, на сайте они идут без рубрики. Вернуть — " +
                        "рубрика встанет в конец списка вместе со своими статьями.",
                )
            }
            removed.forEach { rubric ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 gives the titles all the width the restore button does not use, so
                    // long titles wrap instead of pushing the button off the row.
                    Column(Modifier.weight(1f)) {
                        Text(rubric.title, fontSize = 16.sp, lineHeight = 21.sp, color = Neutral700)
                        Text(rubricCounts(rubric), fontSize = 13.sp, lineHeight = 17.sp, color = Neutral700)
                    }
                    // Возврат не требует подтверждения.
                    PoolButton(
                        text = "Вернуть",
                        onClick = { vm.clearError(); vm.restoreRubric(rubric.id) },
                        variant = PoolButtonVariant.Secondary,
                        fullWidth = false,
                        enabled = !state.saving,
                    )
                }
            }
        }

        Spacer(Modifier.height(96.dp))
    }

    // `addRubric` receives the trimmed name and the lambda that closes the dialog. The view model
    // decides when to call that lambda, so the dialog stays open until it does. Closing the dialog
    // also clears the error so it does not stay on the page.
    if (showCreate) {
        RubricTitleDialog(
            title = "Новая рубрика", initial = "", action = "Добавить", state = state,
            note = "Название убранной рубрики вернёт её вместе со статьями.",
            onSave = { vm.addRubric(it) { showCreate = false } },
            onDismiss = { showCreate = false; vm.clearError() },
        )
    }
    // The dialog appears only while `editId` matches an active rubric. If that rubric is gone from
    // the active list after a reload, the lookup returns null and nothing is drawn. `onRemove`
    // clears `editId` before it sets `removeId`, so the editor closes as the confirmation opens.
    active.find { it.id == editId }?.let { rubric ->
        RubricTitleDialog(
            title = "Рубрика", initial = rubric.title, action = "Сохранить", state = state,
            note = rubricCounts(rubric),
            onSave = { vm.renameRubric(rubric.id, it) { editId = null } },
            onDismiss = { editId = null; vm.clearError() },
            // Из редактора можно сразу перейти к удалению.
            onRemove = { editId = null; vm.clearError(); removeId = rubric.id },
        )
    }
    // `busy` is true when the rubric still holds at least one article. It picks between soft
    // removal, which puts the rubric in the removed list, and permanent deletion. For example, 3
    // articles give the "Убрать" title and button, and 0 gives "Удалить". The title is passed to
    // `removeRubric` together with the id.
    active.find { it.id == removeId }?.let { rubric ->
        val busy = rubric.articles > 0
        PoolDialog(
            title = if (busy) "Убрать рубрику?" else "Удалить рубрику?",
            onDismiss = { removeId = null },
            actions = {
                PoolButton("Отмена", { removeId = null }, variant = PoolButtonVariant.Secondary)
                PoolButton(
                    text = if (busy) "Убрать" else "Удалить",
                    onClick = { vm.removeRubric(rubric.id, rubric.title) { removeId = null } },
                    destructive = true,
                    enabled = !state.saving,
                )
            },
        ) {
            // Текст зависит от того, есть ли в рубрике статьи.
            Text(
                text = if (busy)
                    "«${rubric.title}» уйдёт из списка рубрик и с сайта. Статьи в ней " +
                        "останутся (${plural(rubric.articles, "статья", "статьи", "статей")}) — " +
                        "на сайте пойдут без рубрики. Вернуть рубрику можно здесь же, в «Убранных»."
                else
                    "В «${rubric.title}» статей нет — рубрика удалится насовсем.",
                fontSize = 14.sp,
                lineHeight = 19.sp,
                color = Ink,
            )
            // This dialog hides the page's error line through the check above, so the removal
            // error appears here instead.
            SettingsError(state.error.takeUnless { state.saving })
        }
    }
}

/**
 * Draws one active rubric as a block: title, article counts and the move and edit buttons. It only
 * reports clicks through `onMove` and `onEdit`. The caller does the ordering.
 */
@Composable
private fun RubricRow(
    rubric: BlogRubric,
    first: Boolean,
    last: Boolean,
    enabled: Boolean,
    onMove: (Int) -> Unit,
    onEdit: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Text(rubric.title, fontSize = 16.sp, lineHeight = 21.sp, fontWeight = FontWeight.SemiBold, color = Ink)
        Text(rubricCounts(rubric), fontSize = 13.sp, lineHeight = 17.sp, color = Neutral700)
        // `FlowRow` lets the buttons wrap onto a new line when the width is too small for all
        // three.
        FlowRow {
            PoolButton(
                text = "↑ Выше",
                onClick = { onMove(-1) },
                variant = PoolButtonVariant.Ghost,
                fullWidth = true,
                enabled = enabled && !first,
            )
            PoolButton(
                text = "↓ Ниже",
                onClick = { onMove(1) },
                variant = PoolButtonVariant.Ghost,
                fullWidth = true,
                enabled = enabled && !last,
            )
            // The weighted spacer takes the free space on the line, so the edit button sits at the
            // end of the row after the move buttons.
            Spacer(Modifier.weight(1f))
            PoolButton(
                text = "Изменить",
                onClick = onEdit,
                variant = PoolButtonVariant.Secondary,
                fullWidth = true,
                enabled = enabled,
            )
        }
    }
}

/**
 * Диалог с полем названия — для новой рубрики и для переименования; если передан
 * onRemove, в нём есть и кнопка удаления.
 */
@Composable
private fun RubricTitleDialog(
    title: String,
    initial: String,
    action: String,
    state: PoolSettingsState,
    note: String?,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
    onRemove: (() -> Unit)? = null,
) {
    // The field state lives only while the dialog is in composition. Each time the dialog opens
    // again, it starts from `initial`.
    var name by rememberSaveable { mutableStateOf(initial) }
    // The same trimmed value is used for both the enabled check and the saved name, so spaces at
    // the ends are never saved.
    val value = name.trim()
    // The save check trims `initial` too. If the initial name is "Новости" and the user types "
    // Новости ", the button stays disabled. For a new rubric, `initial` is empty, so any name that
    // is not blank enables saving.
    PoolDialog(
        title = title,
        onDismiss = onDismiss,
        actions = {
            PoolButton("Отмена", onDismiss, variant = PoolButtonVariant.Secondary)
            PoolButton(
                text = if (state.saving) "Сохраняем…" else action,
                onClick = { onSave(value) },
                // Пустое или неизменённое имя не сохраняют.
                enabled = value.isNotEmpty() && value != initial.trim() && !state.saving,
            )
        },
    ) {
        // Newlines become spaces before the cut. A pasted 150-character text keeps its first 120
        // characters.
        PoolField(
            value = name,
            // Название в одну строку и не длиннее RUBRIC_TITLE_MAX.
            onValueChange = { name = it.replace('\n', ' ').take(RUBRIC_TITLE_MAX) },
            label = "Название",
            placeholder = "Например: Соревнования",
            enabled = !state.saving,
            error = state.error.takeUnless { state.saving },
        )
        // The create dialog gets a fixed hint here, and the rename dialog gets the rubric's
        // article counts.
        note?.let { SettingsNote(it, Modifier.padding(top = 6.dp)) }
        // Only the rename dialog passes `onRemove`, so the delete button never appears when
        // creating a rubric.
        onRemove?.let {
            PoolButton(
                text = "Удалить рубрику",
                onClick = it,
                variant = PoolButtonVariant.Ghost,
                destructive = true,
                fullWidth = true,
                enabled = !state.saving,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}

/** Сколько у рубрики статей, и сколько из них уже на сайте. */
private fun rubricCounts(rubric: BlogRubric): String =
    if (rubric.articles == 0) {
        "статей нет"
    } else {
        "${plural(rubric.articles, "статья", "статьи", "статей")} · на сайте: ${rubric.published}"
    }
