/*
 * Builds the roster-level controls for one staff event: action buttons, the sheets they open and
 * collapsible group headers. Open/close state lives in MutableState holders owned by the caller.
 * EventActions sets those holders after preparing data (loading all clients, starting a cover
 * selection), and EventSheets reads them to show the sign-up, edit, delete and per-member confirm
 * sheets. Each confirm button calls one view model method and then clears its own state. Group
 * headers add or remove a group name in a shared set of collapsed groups.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.StaffEvent
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.EventMember
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.FlowRow
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.data.remote.EventForm
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.phoneOrContains
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.parentPhones
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.data.remote.ClientAthlete
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolOutlineButton
import ru.pelvovan.app.core.design.SectionKicker

/**
 * Emits all of the event's sheets on every composition, and each one decides from its own state
 * holder whether it is shown. The two member confirms are composed only while their member state
 * is non-null.
 */
@Composable
private fun EventSheets(
    adminModel: AdminViewModel,
    model: EventsViewModel,
    event: StaffEvent,
    signUpOpen: MutableState<Boolean>,
    editOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
    memberToRemove: MutableState<EventMember?>,
    memberToUnpay: MutableState<EventMember?>,
) {
    SignUpSheet(adminModel, model, event, signUpOpen)
    EditEventSheet(model, event, editOpen)
    // The delete confirm's visibility follows deleteOpen directly. Cancel, dismiss and a completed
    // delete all set it back to false.
    ConfirmSheet(
        isOpen = deleteOpen.value,
        onDismiss = { deleteOpen.value = false },
        title = "Удалить событие?",
        description = "Событие исчезнет из списка, а записанные на него будут сняты."
    ) {
        PoolButton("Отмена", { deleteOpen.value = false }, variant = PoolButtonVariant.Secondary)
        // The delete request is issued first and the sheet closes right away, without waiting for
        // any result.
        PoolButton("Удалить", { model.delete(event.id); deleteOpen.value = false }, destructive = true)
    }
    // The sheet exists only while a member is set, so clearing the state both closes it and
    // removes it.
    memberToRemove.value?.let { member ->
        ConfirmSheet(
            isOpen = true,
            onDismiss = { memberToRemove.value = null },
            title = "Убрать ${member.name} с тренировки?",
            description = "Запись будет снята, это действие нельзя отменить."
        ) {
            PoolButton("Отмена", { memberToRemove.value = null }, variant = PoolButtonVariant.Secondary)
            PoolButton("Убрать", {
                // The member captured here is used before the state is cleared, so the action
                // always targets the member named in the title.
                model.signOut(event.id, member.athleteId)
                memberToRemove.value = null
            }, destructive = true)
        }
    }
    // Same pattern as removal. A null member means there is no sheet, and setting a member shows
    // the unpay confirm for that member.
    memberToUnpay.value?.let { member ->
        ConfirmSheet(
            isOpen = true,
            onDismiss = { memberToUnpay.value = null },
            title = "Снять отметку об оплате?",
            description = "Отметим, что ${member.name} снова не оплатил(а)."
        ) {
            PoolButton("Отмена", { memberToUnpay.value = null }, variant = PoolButtonVariant.Secondary)
            PoolButton("Снять", {
                // The whole member object is passed with paid = false, not only its id.
                model.setPaid(event.id, member, false)
                memberToUnpay.value = null
            }, destructive = true)
        }
    }
}

/**
 * Shows the client picker in a sheet and signs the chosen client up for this event. The client
 * list comes from the admin model's shared state, not from EventsViewModel.
 */
@Composable
private fun SignUpSheet(
    adminModel: AdminViewModel,
    model: EventsViewModel,
    event: StaffEvent,
    open: MutableState<Boolean>,
) {
    val adminState by adminModel.state.collectAsStateWithLifecycle()
    val adminClients = adminState.allClients
    PoolSheet(
        isOpen = open.value,
        onDismiss = { open.value = false },
        title = "Записать ребёнка"
    ) {
        // An empty client list is shown as loading. The event's signedUp ids are turned into a
        // hash set before being handed to the picker. A pick issues the sign-up for that id and
        // then closes the sheet.
        ClientPickerSheet(
            title = "Выберите ребёнка",
            clients = adminClients,
            signedUpIds = event.signedUp.toHashSet(),
            showLoading = adminClients.isEmpty(),
            closeFirst = false
        ) { id ->
            model.signUp(event.id, id)
            open.value = false
        }
    }
}

/**
 * Edits an existing event through the shared form sheet, taking cover choice and upload progress
 * from EventsViewModel. Both submit and dismiss call endCover before closing, so the cover session
 * started in EventActions is always ended. The form shows loading while the event's id is in
 * state.saving.
 */
@Composable
private fun EditEventSheet(
    model: EventsViewModel,
    event: StaffEvent,
    open: MutableState<Boolean>,
) {
    // A counter rather than a flag, so every reveal changes the value, even when the cover is
    // revealed several times in a row.
    var revealTrigger by remember { mutableIntStateOf(0) }
    val state by model.state.collectAsStateWithLifecycle()
    val coverState = state.cover

    // coverId is the selection currently in progress in the view model, while coverCurrentId is
    // the cover stored on the event. The cover select and upload callbacks hand the work to the
    // view model and then return false.
    EventFormSheet(
        isOpen = open.value,
        initial = EventFormInitial.Edit(event),
        coverId = coverState.selectedId,
        coverAllIds = state.coverIds,
        coverCurrentId = event.coverId,
        coverCustomUploading = coverState.uploading,
        onCoverSelect = { id ->
            model.selectCover(id)
            false
        },
        onCoverUpload = { file, _ -> model.uploadCover(file); false },
        onCoverReveal = { revealTrigger++ },
        onSubmit = { form ->
            model.edit(event.id, form)
            model.endCover()
            open.value = false
        },
        onDismiss = {
            model.endCover()
            open.value = false
        },
        loading = event.id in state.saving,
        revealCoverTrigger = revealTrigger,
    )
}

/** Кнопки действий над событием в шапке ростера. */
@Composable
private fun FlowRowScope.EventActions(
    adminModel: AdminViewModel,
    model: EventsViewModel,
    event: StaffEvent,
    signUpOpen: MutableState<Boolean>,
    editOpen: MutableState<Boolean>,
    rosterState: State<EventsState>,
    deleteOpen: MutableState<Boolean>,
) {
    PoolButton("Записать ребёнка", {
        // The clients are requested before the sheet opens so the picker can fill in while it is
        // shown.
        adminModel.loadAllClients()
        signUpOpen.value = true
    })
    PoolButton("Изменить", {
        // The cover selection starts from the event's current cover. It is ended on both submit
        // and dismiss.
        model.startCover(event.coverId)
        editOpen.value = true
    }, variant = PoolButtonVariant.Secondary)
    // Квитанции есть только при онлайн-оплате и непустом составе.
    if (rosterState.value.members.isNotEmpty() && "online" in event.payModes) {
        // The label carries the roster size; for example, 3 members gives "Квитанции · 3".
        // receipts is called with null as its second argument.
        PoolButton(
            "Квитанции · ${rosterState.value.members.size}",
            { model.receipts(event, null) },
            variant = PoolButtonVariant.Secondary
        )
    }
    // This button only opens the confirm in EventSheets. The deletion itself happens there.
    PoolButton("Удалить", { deleteOpen.value = true }, variant = PoolButtonVariant.Ghost, destructive = true)
}

/** Заголовок группы в ростере; сводка и сворачивание — только когда групп несколько и поиск не идёт. */
private fun LazyListScope.rosterGroupHeader(
    name: String,
    searching: Boolean,
    groups: List<*>,
    members: List<EventMember>,
    collapsed: Boolean,
    collapsedGroups: MutableState<Set<String>>,
) {
    // Adds exactly one lazy item per call, holding the header for the named group.
    item {
        // Headers only summarise and toggle when not searching and the group count is not exactly
        // one.
        val grouped = !searching && groups.size != 1
        // For example, 5 members with 2 paidAt values set gives "записано 5 · оплатили 2".
        val summary = if (grouped) {
            "записано ${members.size} · оплатили ${members.count { it.paidAt != null }}"
        } else {
            // The summary is null while searching or when there is exactly one group.
            null
        }
        val onToggle: (() -> Unit)? = if (grouped) {
            // Keyed by name, so a reused item gets a lambda for its own group. The lambda reads
            // collapsedGroups at call time, so it sees the current set.
            remember(name) {
                {
                    // Assigning a new set replaces the state value. For example, {"A"} toggled on
                    // "A" gives {}, and toggled on "B" gives {"A","B"}.
                    collapsedGroups.value = if (name in collapsedGroups.value) {
                        collapsedGroups.value - name
                    } else {
                        collapsedGroups.value + name
                    }
                }
            }
        } else {
            null
        }
        // The collapsed flag comes straight from the caller and is not recomputed here from
        // collapsedGroups, so the caller keeps the two consistent.
        RosterGroupHeader(name, summary, collapsed, onToggle)
    }
}
