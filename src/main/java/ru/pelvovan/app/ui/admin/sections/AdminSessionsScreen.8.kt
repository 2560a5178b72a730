package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolCheckbox
import ru.pelvovan.app.core.design.PoolListRow
import ru.pelvovan.app.core.design.PoolTheme
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_arrows_left_right
import ru.pelvovan.app.resources.ic_megaphone

@Composable
private fun sessionRosterActions(
    cancelled: Boolean,
    canManage: Boolean,
    model: SessionsViewModel,
    announceOpen: MutableState<Boolean>,
    transferOpen: MutableState<Boolean>,
    cancelOpen: MutableState<Boolean>,
    rowScope: FlowRowScope,
) {
    // Shown to every user, whether or not they can manage the session.
    PoolButton(
        "Объявление группе",
        { setAnnounceOpen(announceOpen, true) },
        variant = PoolButtonVariant.Secondary,
        fullWidth = true,
        iconRes = Res.drawable.ic_megaphone,
    )
    // A cancelled session shows only the announcement and, for managers, the return button;
    // returning here hides transfer and cancel.
    if (cancelled) {
        if (canManage) {
            val onReturned = remember(model) { { model.returnToRoster() } }
            PoolButton(
                "Вернуть в расписание",
                onReturned,
                fullWidth = true,
            )
        }
        return
    }
    if (!canManage) return
    PoolButton(
        "Перенести",
        { setTransferOpen(transferOpen, true) },
        variant = PoolButtonVariant.Secondary,
        fullWidth = true,
        iconRes = Res.drawable.ic_arrows_left_right,
    )
    PoolButton(
        "Отменить тренировку",
        { setCancelOpen(cancelOpen, true) },
        variant = PoolButtonVariant.Ghost,
        isDestructive = true,
        fullWidth = true,
    )
}

private fun sessionRosterItems(
    scope: LazyListScope,
    canManage: Boolean,
    model: SessionsViewModel,
    transferOpen: MutableState<Boolean>,
    cancelOpen: MutableState<Boolean>,
    bookedSelected: MutableState<RosterEntry?>,
    attendedSelected: MutableState<RosterEntry?>,
    rows: List<RosterEntry>,
) {
    // Keys rows by booking id so row state follows the booking when the list reorders; Compose
    // rejects duplicate keys, so each bookingId must appear once in rows.
    scope.items(rows.size, key = { rows[it].bookingId }) { index ->
        val entry = rows[index]
        PoolListRow(
            title = "",
            onClick = null,
            leading = {
                Box(
                    modifier = Modifier.padding(end = PoolTheme.spacing.xs),
                    contentAlignment = Alignment.Center,
                ) {
                    // Checking a box only stores the entry as the pending selection; unchecking
                    // marks the athlete "none" at once. Managers toggle "attended", everyone else
                    // toggles "booked".
                    if (canManage) {
                        PoolCheckbox(checked = entry.attendance == "attended", onCheckedChange = {
                            if (it) attendedSelected.value = entry else model.mark(entry.athleteId, "none")
                        })
                    } else {
                        PoolCheckbox(checked = entry.attendance == "booked", onCheckedChange = {
                            if (it) bookedSelected.value = entry else model.mark(entry.athleteId, "none")
                        })
                    }
                }
            },
            supportingContent = null,
        )
    }
}

private fun bookAthlete(model: SessionsViewModel, entry: RosterEntry, selected: MutableState<RosterEntry?>) {
    // Marks first, then clears the selection so the pending entry is dropped after the mark
    // request is made.
    model.mark(entry.athleteId, "booked")
    setBookedSelection(selected, null)
}

private fun attendAthlete(model: SessionsViewModel, entry: RosterEntry, selected: MutableState<RosterEntry?>) {
    model.mark(entry.athleteId, "attended")
    setAttendedSelection(selected, null)
}

private fun readAnnounceText(text: MutableState<String>) = text.value

@Composable
private fun announceRow(
    model: SessionsViewModel,
    announceOpen: MutableState<Boolean>,
    announceText: MutableState<String>,
) {
    PoolButton(
        "Отмена",
        { setAnnounceOpen(announceOpen, false) },
        variant = PoolButtonVariant.Secondary,
    )
    // The remembered lambda reads announceText when clicked, not when built, so keying only on
    // model still sends the current text.
    val onSend = remember(model) {
        {
            model.announce(readAnnounceText(announceText).trim())
            setAnnounceOpen(announceOpen, false)
        }
    }
    PoolButton(
        "Отправить",
        onSend,
        enabled = readAnnounceText(announceText).isNotBlank(),
    )
}

private fun readCancelText(text: MutableState<String>) = text.value

@Composable
private fun cancelRow(
    model: SessionsViewModel,
    cancelOpen: MutableState<Boolean>,
    cancelText: MutableState<String>,
) {
    PoolButton(
        "Не отменять",
        { setCancelOpen(cancelOpen, false) },
        variant = PoolButtonVariant.Secondary,
    )
    val onCancel = remember(model) {
        {
            model.cancel(readCancelText(cancelText).trim())
            setCancelOpen(cancelOpen, false)
        }
    }
    // Same rule as announcing: a cancellation needs a non-blank reason.
    PoolButton(
        "Отменить",
        onCancel,
        isDestructive = true,
        enabled = readCancelText(cancelText).isNotBlank(),
    )
}
