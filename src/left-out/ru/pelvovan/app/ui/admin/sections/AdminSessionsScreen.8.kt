/*
 * Builds the roster part of a sessions list and the two helpers that act on a chosen roster row.
 * sessionRosterItems adds one row per roster entry to the caller's LazyListScope, and each row
 * shows only an attendance checkbox. A tick does not send anything; it puts the entry into a
 * shared MutableState that the caller holds. An untick sends a "none" mark through
 * SessionsViewModel at once. bookAthlete and attendAthlete then take such a pending entry, send
 * the "booked" or "attended" mark for it and pass null to the matching selection setter.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.common.LaneBookingHost
import ru.pelvovan.app.ui.common.LaneBookingsViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_caret_right
import kotlin.time.Clock
import kotlin.time.Instant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.formatDay
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.SessionDetails
import ru.pelvovan.app.data.remote.hasStarted
import ru.pelvovan.app.ui.coach.UnmarkDialog
import ru.pelvovan.app.ui.coach.WarnedCameDialog
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ru.pelvovan.app.core.design.FoldKicker
import androidx.compose.foundation.lazy.LazyItemScope
import ru.pelvovan.app.core.design.ThinProgressBar
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.PoolScreenPadding
import androidx.compose.foundation.layout.FlowRowScope
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.resources.ic_arrows_left_right
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.ui.coach.warnedAbsence
import androidx.compose.ui.graphics.Color
import ru.pelvovan.app.core.design.admissionIssue
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.AwardGiven
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimeInput
import androidx.compose.runtime.setValue
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.data.remote.poolInstant
import ru.pelvovan.app.ui.coach.isAhead
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.ui.admin.poolTimePickerColors
import ru.pelvovan.app.ui.common.LaneBookingsState
import androidx.compose.material3.CircularProgressIndicator
import ru.pelvovan.app.core.design.DayStepper
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.core.design.PoolCheckbox
import ru.pelvovan.app.core.design.PoolListRow
import ru.pelvovan.app.core.design.PoolTheme

/**
 * Not a composable itself: it only registers items on the given scope, so it must be called from a
 * LazyColumn content block. Of the MutableState holders passed in, only bookedSelected and
 * attendedSelected are written here.
 */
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
        // The title is empty and onClick is null, so the row body does nothing when tapped. Only
        // the checkbox in the leading slot takes input.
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
                        // The tick comes from the entry's attendance string, not from
                        // attendedSelected. Storing the entry as pending therefore leaves the box
                        // unticked until the roster shows "attended". For example, a "booked"
                        // entry shows unticked, and a tap puts that entry into attendedSelected.
                        PoolCheckbox(checked = entry.attendance == "attended", onCheckedChange = {
                            if (it) attendedSelected.value = entry else model.mark(entry.athleteId, "none")
                        })
                    } else {
                        // Only the exact value "booked" shows as ticked here. An entry already
                        // "attended" shows unticked to a non-manager, and a tap on it stores it as
                        // a booked selection.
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
    // Passes null through setBookedSelection rather than assigning selected.value directly.
    setBookedSelection(selected, null)
}

/**
 * Same steps as bookAthlete, but for "attended" and the attended selection holder. Rows are keyed
 * by bookingId, while the mark is sent by athleteId.
 */
private fun attendAthlete(model: SessionsViewModel, entry: RosterEntry, selected: MutableState<RosterEntry?>) {
    // The status string must match the one the manager checkbox compares against ("attended");
    // otherwise a marked row would still show unticked.
    model.mark(entry.athleteId, "attended")
    // Runs right after mark returns. The mark call is not awaited for a result here, so the
    // pending entry is dropped whatever the outcome of the request.
    setAttendedSelection(selected, null)
}
