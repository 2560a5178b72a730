package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.CoachWarning
import ru.pelvovan.app.data.remote.Substitution
import ru.pelvovan.app.ui.common.NotificationsFeedScreen

@Composable
fun CoachTodayScreen(viewModel: CoachViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Saved across configuration changes, so an open feed or chat is still open after recreation.
    val notificationsOpen = rememberSaveable { mutableStateOf(false) }
    val chatOpen = rememberSaveable { mutableStateOf(false) }

    // The feed outranks the chat, and both outrank the journal, the details and the list.
    if (notificationsOpen.value) {
        NotificationsFeedScreen(onBack = { closeNotifications(viewModel, notificationsOpen) })
        return
    }
    if (chatOpen.value) {
        CoachChatScreen(viewModel, onBack = { closeChat(viewModel, chatOpen) }, initialPart = CoachChatPart.Parents)
        return
    }
    // Открытый журнал группы или карточка тренировки показываются вместо списка дня.
    if (state.subScreenTab == "inbox") {
        if (state.journalTab == "inbox") {
            // The journal opens only when both tabs are "inbox" and a group is set; otherwise the
            // details are checked next.
            state.journalGroupId?.let { gid -> CoachJournalScreen(viewModel, gid); return }
        }
        state.details?.let { SessionDetailsScreen(it, viewModel); return }
    }
    // The spinner replaces the screen only while nothing is loaded yet; later reloads keep the
    // list visible under the refresh box.
    if (state.loading && state.sessions.isEmpty() && state.substitutions.isEmpty()) { Loading(); return }
    // Only the first 10 characters of date are compared with today(); anything after them is
    // ignored.
    val todaySessions = state.sessions.filter { it.date.take(10) == today() }
    // Plain remember, and placed after the early returns: these dialogs close on recreation and
    // whenever an overlay screen takes over.
    val deleteMessages = remember { mutableStateOf(false) }
    val decline = remember { mutableStateOf<Substitution?>(null) }
    val deleteWarning = remember { mutableStateOf<CoachWarning?>(null) }
    val deeds = coachDeeds(
        state,
        viewModel,
        { decline.value = it },
        { deleteWarning.value = it },
        { chatOpen.value = true },
    )
    if (deleteMessages.value) {
        PoolDialog(
            title = "Удалить сообщения?",
            onDismiss = { deleteMessages.value = false },
            controls = { DeleteMessagesDialogContent(viewModel, state, deleteMessages) },
        ) {
            Text(
                text = "Уберутся сообщения родителей: ${state.warnings.size}. " +
                    "Тренировки и передачи останутся.",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
    decline.value?.let { sub ->
        DeclineSubstitutionDialog(
            sub = sub,
            state = state,
            onSubmit = { declineSubstitution(viewModel, sub, decline) },
            onDismiss = { decline.value = null },
        )
    }
    deleteWarning.value?.let { warning ->
        PoolDialog(
            title = "Удалить сообщение?",
            onDismiss = { deleteWarning.value = null },
            controls = { DeleteWarningDialogContent(viewModel, warning, deleteWarning) },
        ) {
            Text(
                text = "«${warning.text}». Пропадёт из «Входящих» и из ленты уведомлений — вернуть его нельзя. " +
                    "Тренировка и отметки не изменятся.",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
    PoolRefreshBox(loading = state.loading, onRefresh = viewModel::loadInbox) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            buildSessionList(deeds, todaySessions, notificationsOpen, state, deleteMessages, this)
        }
    }
}
