/*
 * Renders the admin call list: a local AttentionViewModel built from the pool API exposes state
 * whose data holds two lists, overdue and quiet, and a segment control shows one of them at a
 * time. Two remembered UI flags drive the dialogs: askMark names the list to confirm as handled,
 * and askBroadcast opens the message dialog. Confirming either dialog calls vm.handled or
 * vm.broadcast with athlete ids from the loaded data and then clears the flag. Results come back
 * through state.message into the toast host. Until the first data arrives the list shows a loader
 * or an error, and after that pull-to-refresh reloads it.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.ui.admin.AdminViewModel

/**
 * Экран «На обзвон»: списки на руках + действия — написать всем и отметить
 * разобранным.
 */
@Composable
fun AdminAttentionScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val pool = LocalPool.current
    // The factory lambda runs only when no AttentionViewModel exists yet for this owner, so
    // pool.api is captured once and later recompositions reuse the same instance.
    val vm: AttentionViewModel = viewModel {
        AttentionViewModel(api = pool.api)
    }
    val state by vm.state.collectAsStateWithLifecycle()
    // Tab and dialog flags live in remember, not in the view model, so they reset when the screen
    // leaves composition; a null askMark means the confirm dialog is closed.
    var tab by remember { mutableStateOf(CallList.Overdue) }
    var askMark by remember { mutableStateOf<CallList?>(null) }
    var askBroadcast by remember { mutableStateOf(false) }

    PoolBackHandler(onBack = onBack)

    // Before the first load data is null, so both lists fall back to empty and the header and
    // segment counts read zero.
    val data = state.data
    val overdue = data?.overdue.orEmpty()
    val quiet = data?.quiet.orEmpty()
    val shown = if (tab == CallList.Overdue) overdue else quiet

    // The ids come from the list the dialog was opened for, which the button set to the tab shown
    // at that moment. Duplicate ids are collapsed with distinct for both the count and the call:
    // entries for ids 5, 5 and 7 report two children and send [5, 7].
    askMark?.let { which ->
        val ids = if (which == CallList.Overdue) overdue.map { it.athleteId } else quiet.map { it.athleteId }
        PoolDialog(
            title = "Убрать из списка",
            onDismiss = { askMark = null },
            actions = {
                PoolButton(text = "Отмена", onClick = { askMark = null }, variant = PoolButtonVariant.Secondary)
                PoolButton(
                    text = "Разобрано",
                    onClick = {
                        vm.handled(if (which == CallList.Overdue) "overdue" else "quiet", ids.distinct())
                        askMark = null
                    },
                )
            },
        ) {
            // plural picks the word form for the count, and the second sentence depends on which
            // list is being cleared.
            Text(
                "Уйдут из списка ${plural(ids.distinct().size, "ребёнок", "ребёнка", "детей")}. " +
                    if (which == CallList.Overdue) "Вернутся, когда абонемент кончится снова."
                    else "Вернутся, если придут и снова пропадут.",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Сами клиенты и их данные остаются на месте.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }

    if (askBroadcast) {
        // Рассылка идёт сразу по обоим спискам, без повторов.
        val ids = (overdue.map { it.athleteId } + quiet.map { it.athleteId }).distinct()
        // Only the deduplicated count reaches the dialog; overdue ids 1, 2 and quiet ids 2, 3 give
        // count 3, and onSend forwards ids [1, 2, 3] with the typed text.
        BroadcastDialog(
            count = ids.size,
            onSend = {
                vm.broadcast(ids, it)
                askBroadcast = false
            },
            onClose = { askBroadcast = false },
        )
    }

    // The outer Box lets the toast host draw over the refreshable list.
    Box(Modifier.fillMaxSize()) {
    // The refresh indicator shows only for reloads over existing data; the first load uses the
    // loader item inside the list instead.
    PoolRefreshBox(
        refreshing = state.loading && data != null,
        onRefresh = vm::refresh,
    ) {
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader(
                    title = "На обзвон",
                    subtitle = "в списке: ${overdue.size + quiet.size}",
                    onBack = onBack,
                )
            }
        }
        when {
            // Loader and error appear only while there is no data, so a failed reload over
            // existing data keeps the old lists on screen.
            state.loading && data == null -> item { PoolSkeletonList() }
            state.error != null && data == null -> item {
                ErrorState("Список не загрузился", state.error, vm::refresh)
            }
        }
        // Returning from the LazyColumn content lambda stops adding items, so without data only
        // the header and any placeholder are emitted.
        data ?: return@LazyColumn
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                // The selected index and onSelect rely on the option order matching
                // CallList.entries, Overdue then Quiet.
                PoolSegment(
                    options = listOf(
                        "${CallList.Overdue.title} · ${overdue.size}",
                        "${CallList.Quiet.title} · ${quiet.size}",
                    ),
                    selected = CallList.entries.indexOf(tab),
                    onSelect = { tab = CallList.entries[it] },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Broadcast covers both lists, so it is enabled while either list is
                    // non-empty, whichever tab is open.
                    PoolButton(
                        text = "Написать всем",
                        onClick = { askBroadcast = true },
                        enabled = overdue.isNotEmpty() || quiet.isNotEmpty(),
                    )
                    // The handled button acts on the visible tab and is hidden when that list is
                    // empty.
                    if (shown.isNotEmpty()) {
                        PoolButton(
                            text = "Разобрано · ${shown.size}",
                            onClick = { askMark = tab },
                            variant = PoolButtonVariant.Secondary,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
        }
        if (tab == CallList.Overdue) {
            // The empty message is an extra item; items with a count of zero adds no rows.
            if (overdue.isEmpty()) item { PoolEmpty("Все оплатили. Так держать.") }
            // Keys carry a list prefix so overdue and quiet rows for the same athlete get
            // different keys.
            items(overdue.size, key = { "o-${overdue[it].athleteId}" }) {
                val r = overdue[it]
                CallRow(
                    name = r.athleteName,
                    note = listOfNotNull(
                        r.expiredOn?.let { "закончился ${formatDate(it)}" } ?: "не платил ни разу",
                        r.contactName?.takeIf { c -> c.isNotBlank() },
                        r.lastPrice?.takeIf { p -> p.isNotBlank() }?.let { p -> "был на ${money(p)}" },
                    ).joinToString(" · "),
                    bad = r.expiredOn == null,
                    phone = r.phone,
                )
            }
        } else {
            if (quiet.isEmpty()) item { PoolEmpty("Все ходят. Так держать.") }
            items(quiet.size, key = { "q-${quiet[it].athleteId}" }) {
                val r = quiet[it]
                // Quiet rows show the last training date or a no-training text and are never
                // highlighted.
                CallRow(
                    name = r.athleteName,
                    note = r.lastVisit?.let { d -> "последняя тренировка ${formatDate(d)}" }
                        ?: "тренировок не было",
                    bad = false,
                    phone = r.phone,
                )
            }
        }
        item { Spacer(Modifier.height(40.dp)) }
    }
    } // PoolRefreshBox обзвона
    // The toast is placed after the refresh box inside the Box, so it draws on top; dismissing it
    // clears the message in the view model.
    PoolToastHost(
        message = state.message,
        onDismiss = vm::clearMessage,
    )
    } // Box тоста
}

/**
 * Shows one person as a name, a note colored Magenta700 when bad and Neutral700 otherwise, and,
 * only for a non-blank phone, the formatted number and a call button.
 */
@Composable
private fun CallRow(name: String, note: String, bad: Boolean, phone: String) {
    Row(Modifier.fillMaxWidth().poolBlock(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleSmall)
            Text(
                note,
                color = if (bad) Magenta700 else Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
            if (phone.isNotBlank()) {
                Text(
                    formatPhone(phone),
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
        }
        // The dial URI opened through openUrl keeps only the digits and prepends a plus, so a
        // phone stored as 8 (912) 345-67-89 opens tel:+89123456789.
        if (phone.isNotBlank()) {
            Spacer(Modifier.width(12.dp))
            // Набираем номер только из цифр, с ведущим «+».
            PoolButton(
                text = "Позвонить",
                onClick = { openUrl("tel:+" + phone.filter { c -> c.isDigit() }) },
                variant = PoolButtonVariant.Secondary,
                compact = true,
                icon = Res.drawable.ic_phone,
            )
        }
    }
}

/**
 * Keeps an editable message, prefilled with a default text, in remembered state that lasts while
 * the dialog stays open. Send passes the trimmed text and is enabled only when the trimmed text
 * has at least two characters and count is positive, so blank text or a single letter leaves it
 * disabled.
 */
@Composable
private fun BroadcastDialog(count: Int, onSend: (String) -> Unit, onClose: () -> Unit) {
    var text by remember {
        mutableStateOf(
            "Здравствуйте! Напоминаем: абонемент в бассейне закончился, а тренировки в группе " +
                "продолжаются. Продлить можно в приложении «Касатка» или у администратора. " +
                "Если планы изменились — напишите, мы освободим место.",
        )
    }
    // Dismissing or pressing Cancel calls onClose without sending.
    PoolDialog(
        title = "Написать всем",
        onDismiss = onClose,
        actions = {
            PoolButton(text = "Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                text = "Отправить",
                onClick = { onSend(text.trim()) },
                enabled = text.trim().length > 1 && count > 0,
            )
        },
    ) {
        Text(
            "Получателей: ${plural(count, "семья", "семьи", "семей")}. " +
                "Уйдёт уведомлением в приложение и в кабинет. Отменить отправку нельзя.",
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        PoolField(
            value = text,
            onValueChange = { text = it },
            placeholder = "Текст",
            singleLine = false,
            minLines = 4,
        )
    }
}

/**
 * Entry order sets the segment index mapping, and title is the segment label shown before the
 * count.
 */
private enum class CallList(val title: String) { Overdue("Просрочен"), Quiet("Пропали") }

/** Первая загрузка: крутилка на месте списка. */
@Composable
private fun PoolSkeletonList() {
    Loading()
}

/** Пустой список обзвона. */
@Composable
private fun PoolEmpty(title: String) {
    EmptyState(title)
}
