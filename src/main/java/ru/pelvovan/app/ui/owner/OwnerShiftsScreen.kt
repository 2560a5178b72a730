/*
 * Shows an owner the coaches, split into those with an open shift and those without, with tags,
 * day stats, the pay rate and buttons to call a coach or edit the rate. OwnerShiftsScreen reads
 * state from OwnerShiftsViewModel, splits the items by shiftStartedAt and draws a ShiftRow for
 * each. A row's buttons only store the chosen member in screen state, which opens CallDialog or
 * RateDialog. Those dialogs hand their result to viewModel.call or viewModel.setRate, then clear
 * that state through onDismiss. Loading and errors fill the whole screen only while there are no
 * items; otherwise they show inline.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.AvatarInitial
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.StaffBoardMember

@Composable
fun OwnerShiftsScreen(
    viewModel: OwnerShiftsViewModel,
    onBack: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen recomposes from fresh
    // state only while visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The member whose dialog is open, or null when closed; plain remember, so an open dialog does
    // not survive a configuration change.
    var calling by remember { mutableStateOf<StaffBoardMember?>(null) }
    var rating by remember { mutableStateOf<StaffBoardMember?>(null) }

    // Dialogs are composed before the early returns below, so an open dialog stays on screen even
    // if the body falls back to Loading or ErrorState.
    calling?.let { member ->
        CallDialog(
            member = member,
            onDismiss = { calling = null },
            onSend = viewModel::call,
        )
    }
    rating?.let { member ->
        RateDialog(
            member = member,
            onDismiss = { rating = null },
            onSave = viewModel::setRate,
        )
    }

    // The full-screen spinner appears only on the first load; once items exist, a reload shows
    // through PoolRefreshBox's indicator over the list.
    if (state.loading && state.items.isEmpty()) {
        Loading()
        return
    }
    // An error replaces the screen only when there is nothing to show; with items present it
    // appears as a line under the header instead.
    state.error?.takeIf { state.items.isEmpty() }?.let {
        ErrorState("Персонал не загрузился", it, viewModel::refresh)
        return
    }

    // Null and blank shiftStartedAt both count as off shift, and the two filters are
    // complementary, so each member lands in exactly one section. For example, values null, "" and
    // a timestamp give one on shift and two off, and the subtitle reads "на месте 1 из 3".
    val onShift = state.items.filter { !it.shiftStartedAt.isNullOrBlank() }
    val offShift = state.items.filter { it.shiftStartedAt.isNullOrBlank() }

    PoolRefreshBox(refreshing = state.loading, onRefresh = viewModel::refresh) {
        val scroll = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll),
        ) {
            // Below the explanation, an error wins over a message when both are set; errors are
            // shown in magenta, messages in cyan, and blank text is skipped.
            Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader(
                    title = "Смены",
                    subtitle = "на месте ${onShift.size} из ${state.items.size}",
                    onBack = onBack,
                )
                Text(
                    "Начало смены тренер отмечает сам в своём приложении. Бассейн помнит только открытую " +
                        "смену — закрытые он наружу не отдаёт.",
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                (state.error ?: state.message)?.takeIf { it.isNotBlank() }?.let { text ->
                    Text(
                        text,
                        modifier = Modifier.padding(top = 8.dp),
                        color = if (state.error != null) Magenta700 else Cyan700,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                }
            }

            // Reaching here with no items means the load finished without an error, since an error
            // with an empty list already returned above.
            if (state.items.isEmpty()) {
                EmptyState("Тренеров нет", "Заведите тренера — без него группа не работает")
            }

            if (onShift.isNotEmpty()) {
                Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
                    SectionKicker("У воды сейчас")
                }
                // Both sections use the same row and callbacks; only the shift tag inside the row
                // tells them apart.
                onShift.forEach { member ->
                    ShiftRow(
                        member = member,
                        onCall = { calling = member },
                        onRate = { rating = member },
                    )
                }
            }
            if (offShift.isNotEmpty()) {
                Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
                    SectionKicker("Не отметились")
                }
                offShift.forEach { member ->
                    ShiftRow(
                        member = member,
                        onCall = { calling = member },
                        onRate = { rating = member },
                    )
                }
            }
            // Bottom spacing so the last row is not flush with the screen edge.
            Spacer(modifier = Modifier.height(28.dp))
        }
    }
}

/**
 * One coach card: avatar, name, status tags, a stats line, the rate and two actions whose
 * callbacks only open dialogs in the parent.
 */
@Composable
private fun ShiftRow(
    member: StaffBoardMember,
    onCall: () -> Unit,
    onRate: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .poolBlock(),
        verticalAlignment = Alignment.Top,
    ) {
        // A blank name falls back to "?" for the avatar and "Без имени" for the title.
        AvatarInitial(member.name.ifBlank { "?" })
        Spacer(modifier = Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = member.name.ifBlank { "Без имени" },
                style = MaterialTheme.typography.titleSmall,
            )
            FlowRow(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Tag returns Unit, which is non-null, so the elvis branch runs only when
                // shiftStartedAt is null or blank, never in addition to the on-shift tag.
                member.shiftStartedAt
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Tag("на смене с ${formatTime(it)}", RowStatus.Wait) }
                    ?: Tag("не отметился", RowStatus.Info)
                // The group tag needs a non-blank group; the start time is appended only when
                // startsAt is present, otherwise the tag shows just the group.
                member.currentSession?.group?.takeIf { it.isNotBlank() }?.let { group ->
                    val at = member.currentSession?.startsAt?.let { " с ${formatTime(it)}" }.orEmpty()
                    Tag("ведёт $group$at", RowStatus.Ok)
                }
                // Complaints get a tag only when the count is positive.
                if (member.openComplaints > 0) {
                    Tag(
                        plural(member.openComplaints, "жалоба", "жалобы", "жалоб"),
                        RowStatus.Crit,
                    )
                }
            }
            // The sessions and groups parts are always present; listOfNotNull drops attendance and
            // rating when they are null, so with both missing only two parts are joined by " · ".
            Text(
                text = listOfNotNull(
                    "${plural(member.sessionsToday, "тренировка", "тренировки", "тренировок")} сегодня",
                    plural(member.groupsCount, "группа", "группы", "групп"),
                    member.attendanceRate?.let { "доходимость $it %" },
                    member.rating?.let { "оценка $it" },
                ).joinToString(" · "),
                modifier = Modifier.padding(top = 4.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            // A missing rate is drawn in magenta, the same colour as screen errors.
            Text(
                text = member.ratePerSession?.let { "ставка ${money(it)} за тренировку" }
                    ?: "ставка не задана",
                color = if (member.ratePerSession == null) Magenta700 else Neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PoolButton("Вызвать", onClick = onCall, variant = PoolButtonVariant.Secondary, compact = true)
                PoolButton("Ставка", onClick = onRate, variant = PoolButtonVariant.Ghost, compact = true)
            }
        }
    }
}

/**
 * Sends a free-text call to one coach; Send is disabled for blank text, and after sending
 * onDismiss closes the dialog.
 */
@Composable
private fun CallDialog(
    member: StaffBoardMember,
    onDismiss: () -> Unit,
    onSend: (StaffBoardMember, String) -> Unit,
) {
    // Keyed on coachId, so opening the dialog for another coach resets the text to the default
    // instead of keeping the previous draft.
    var text by remember(member.coachId) { mutableStateOf("Подойдите к администратору") }
    PoolDialog(
        title = "Вызвать: ${member.name}",
        onDismiss = onDismiss,
        actions = {
            PoolButton("Отмена", onClick = onDismiss, variant = PoolButtonVariant.Secondary)
            PoolButton(
                "Отправить",
                onClick = {
                    onSend(member, text)
                    onDismiss()
                },
                enabled = text.isNotBlank(),
            )
        },
    ) {
        Text(
            "Придёт уведомлением в приложение тренера: у бортика телефон не слышно, а между " +
                "заходами уведомление видно.",
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(modifier = Modifier.height(10.dp))
        PoolField(
            value = text,
            onValueChange = { text = it },
            placeholder = "что передать",
            singleLine = false,
            minLines = 2,
        )
    }
}

/**
 * Edits a coach's per-session and per-attendee rates, both kept as digit-only strings and parsed
 * to Double when saving.
 */
@Composable
private fun RateDialog(
    member: StaffBoardMember,
    onDismiss: () -> Unit,
    onSave: (StaffBoardMember, Double, Double) -> Unit,
) {
    // ratePerSession is parsed and cut to whole units, so "1500.75" opens as "1500"; a null or
    // unparsable rate gives an empty field.
    var session by remember(member.coachId) {
        mutableStateOf(member.ratePerSession?.toDoubleOrNull()?.toLong()?.toString().orEmpty())
    }
    var attendee by remember(member.coachId) {
        // Unlike the session field, a missing or unparsable attendee rate opens as "0".
        mutableStateOf(member.ratePerAttendee?.toDoubleOrNull()?.toLong()?.toString() ?: "0")
    }
    // An empty session field parses to null, which disables Save; an empty attendee field is
    // treated as 0.0.
    val sessionRate = session.trim().toDoubleOrNull()
    val attendeeRate = attendee.trim().toDoubleOrNull() ?: 0.0

    // Save is enabled only when the session field holds a number, and both values are passed to
    // onSave before the dialog is dismissed.
    PoolDialog(
        title = "Ставка: ${member.name}",
        onDismiss = onDismiss,
        actions = {
            PoolButton("Отмена", onClick = onDismiss, variant = PoolButtonVariant.Secondary)
            PoolButton(
                "Сохранить",
                onClick = {
                    onSave(member, sessionRate ?: 0.0, attendeeRate)
                    onDismiss()
                },
                enabled = sessionRate != null && sessionRate >= 0,
            )
        },
    ) {
        Text(
            "По ставке считается зарплата и рентабельность тренера в «Финансах». " +
                "Фактические выплаты вносятся отдельно — расходом.",
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Only digits, at most six of them.
        PoolField(
            value = session,
            onValueChange = { session = it.filter(Char::isDigit).take(6) },
            label = "За тренировку, ₽",
            keyboardType = KeyboardType.Number,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The attendee field uses the same digit filter, so pasting "1 200,50" leaves "120050",
        // and a fractional rate cannot be typed into either field.
        PoolField(
            value = attendee,
            onValueChange = { attendee = it.filter(Char::isDigit).take(6) },
            label = "За каждого пришедшего, ₽",
            keyboardType = KeyboardType.Number,
            hint = "0 — доплаты нет",
        )
    }
}
