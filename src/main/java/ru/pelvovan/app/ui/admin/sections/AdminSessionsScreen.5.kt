package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails
import ru.pelvovan.app.data.remote.hasStarted
import ru.pelvovan.app.ui.coach.UnmarkDialog
import ru.pelvovan.app.ui.coach.WarnedCameDialog

// Виды записей, которые показываются отдельно от состава группы.
private val GUEST_KINDS = setOf("makeup", "single", "trial")

@Composable
private fun SessionRoster(details: SessionDetails, model: SessionsViewModel) {
    val state by model.state.collectAsStateWithLifecycle()
    val commentEntry = remember { mutableStateOf<RosterEntry?>(null) }
    val skillEntry = remember { mutableStateOf<RosterEntry?>(null) }
    val showGroupDialog = remember { mutableStateOf(false) }
    val showCancelDialog = remember { mutableStateOf(false) }
    var showMoveDialog = remember { mutableStateOf(false) }
    val unmarkEntry = remember { mutableStateOf<RosterEntry?>(null) }
    val warnedEntry = remember { mutableStateOf<RosterEntry?>(null) }

    val session = details.session
    val roster = details.roster
    // Guest kinds are split off first, whatever leftGroup says. Every other entry lands in exactly
    // one of the active or left lists.
    val guestEntries = roster.filter { it.kind in GUEST_KINDS }
    val activeEntries = roster.filter { it.kind !in GUEST_KINDS && !it.leftGroup }
    val leftEntries = roster.filter { it.kind !in GUEST_KINDS && it.leftGroup }
    val showFilter = remember { mutableStateOf(false) }
    val showOptions = remember { mutableStateOf(false) }
    val canceled = session.status == "canceled"
    // Late counts as attended. For 5 attended, 1 late and 2 missed this gives 6, and markedCount
    // below gives 8.
    val attendedCount = roster.count { it.status == "attended" || it.status == "late" }
    val missedCount = roster.count { it.status == "missed" }
    var markedCount = attendedCount + missedCount
    // Counts every status except "canceled", unmarked entries included, so it can exceed
    // markedCount.
    val notCanceledCount = roster.count { it.status != "canceled" }
    val notStarted = !hasStarted(session)
    // Back closes through the model rather than popping navigation here.
    PoolBackHandler { model.close() }
    // Pull-to-refresh reloads this session's details. The indicator follows detailsLoading.
    PoolRefreshBox(state.detailsLoading, { model.refreshDetails(session) }) {
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            SessionProgressLine(
                markedCount,
                roster.size,
                notCanceledCount,
                attendedCount,
                missedCount,
            )
        }

        item {


        }
        item {


        }

        item {

        }

        if (showFilter.value) {
            item {
            }
        }

        if (activeEntries.isNotEmpty()) {
            item {
            }
            // Rows are keyed by client so row state follows the client when a refresh reorders the
            // list.
            items(activeEntries, { it.clientId }) { entry ->
            }
        }

        if (leftEntries.isNotEmpty()) {
            item {
            }
            items(leftEntries, { it.clientId }) { entry ->
            }
        }

        if (guestEntries.isNotEmpty()) {
            item {
                PoolSectionHeader(
                    if (activeEntries.isEmpty() && leftEntries.isEmpty()) {
                        "Неактивные клиенты"
                    } else {
                        "Неактивные клиенты"
                    },
                )
            }
            // The kind prefix keeps these keys apart from the bare clientId keys of the rows
            // above, and lets one client under two guest kinds get two keys. LazyColumn rejects
            // duplicate keys.
            items(guestEntries, { "guest-${it.kind}-${it.clientId}" }) { entry ->
            }
        }
        item { Spacer(Modifier.height(26.dp)) }
    }
    }

    commentEntry.value?.let { entry ->
        val onCommentDismiss = remember { { commentEntry.value = null } }
        CommentDialog(entry, model, onCommentDismiss)
    }
    skillEntry.value?.let { entry ->
        val onSkillDismiss = remember { { skillEntry.value = null } }
        SkillDialog(entry, model, onSkillDismiss)
    }
    val unmarkTarget = unmarkEntry.value
    if (unmarkTarget != null) {
        // Keyed on the target so the confirm action always acts on the entry now shown. Without
        // the key it would keep the first entry opened.
        val onUnmarkConfirm = remember(model, unmarkTarget) {
            {
                model.setAttendance(unmarkTarget, "none")
                unmarkEntry.value = null
            }
        }
        val onUnmarkDismiss = remember { { unmarkEntry.value = null } }
        UnmarkDialog(unmarkTarget, onUnmarkConfirm, onUnmarkDismiss)
    }
    val warnedTarget = warnedEntry.value
    if (warnedTarget != null) {
        // Keyed like the unmark confirm, so "present" goes to the entry now shown.
        val onWarnedConfirm = remember(model, warnedTarget) {
            {
                model.setAttendance(warnedTarget, "present")
                warnedEntry.value = null
            }
        }
        val onWarnedDismiss = remember { { warnedEntry.value = null } }
        WarnedCameDialog(warnedTarget, onWarnedConfirm, onWarnedDismiss)
    }

    if (showGroupDialog.value) {
        // This state lives inside the if, so the text starts empty each time the dialog opens.
        val announcementText = remember { mutableStateOf("") }
        val onGroupDismiss = remember { { showGroupDialog.value = false } }
        PoolDialog(
            title = "Объявление группе",
            onDismiss = onGroupDismiss,
            {
                TextButton({
                    // The text is sent as typed, empty included. The dialog closes without waiting
                    // for the result.
                    model.announceToGroup(announcementText.value)
                    showGroupDialog.value = false
                }) { Text("Отправить всем родителям") }
            },
        ) {
            Text(
                "Уйдёт уведомлением родителям всех, кто записан в группу.",
                fontSize = 14.sp, lineHeight = 19.sp, color = Neutral700,
            )
            Spacer(Modifier.height(10.dp))
            val text = announcementText.value
            val onTextChange = remember { { value: String -> announcementText.value = value } }
            PoolField(
                text,
                onTextChange,
                placeholder = "Например: приносить шапочки",
                singleLine = false, minLines = 2,
            )
        }
    }

    if (showCancelDialog.value) {
        // Like the announcement text, the reason resets when the dialog reopens.
        val cancelReason = remember { mutableStateOf("") }
        val onCancelDismiss = remember { { showCancelDialog.value = false } }
        PoolDialog(
            title = "Отменить тренировку?",
            onDismiss = onCancelDismiss,
            {
                TextButton({ showCancelDialog.value = false }) { Text("Не отменять") }
                TextButton({
                    // The reason is passed as typed and may be empty.
                    model.cancelSession(cancelReason.value)
                    showCancelDialog.value = false
                }) { Text("Отменить тренировку") }
            },
        ) {
            Text(
                "${session.groupName} — ${dayTitle(session.date)}, ${formatTime(session.startsAt)}.",
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, color = Ink,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Отменится только этот день — расписание группы не изменится. Родители получат уведомление. Восстановления за отмену нет — оно только по больничному. До начала тренировку можно вернуть в расписание, но уведомление об отмене родители уже получат.",
                fontSize = 14.sp, lineHeight = 19.sp, color = Neutral700,
            )
            Spacer(Modifier.height(10.dp))
            val reason = cancelReason.value
            val onReasonChange = remember { { value: String -> cancelReason.value = value } }
            PoolField(
                reason, onReasonChange, "Причина — её увидят родители",
            )
        }
    }

    if (showMoveDialog.value) {
        val onMoveDismiss = remember { { showMoveDialog.value = false } }
        MoveSessionDialog(session, model, onMoveDismiss)
    }
}
