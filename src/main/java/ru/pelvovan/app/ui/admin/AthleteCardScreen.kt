package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.FamilyMember
import ru.pelvovan.app.data.remote.Group

/**
 * Each dialog or sheet has its own MutableState<Boolean>. Writing it through these setters
 * recomposes only the readers of that flag, so dialogs open and close independently.
 */
private fun isEditOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setEditOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isArchiveOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun openManualAthleteCard(
    card: AthleteCard,
    model: AdminViewModel,
    sheetOpen: MutableState<Boolean>,
    state: androidx.compose.runtime.State<AdminState>,
) {
    // The sheet closes before the manual check, so a non-manual athlete still dismisses the sheet
    // but opens no card.
    setAthleteCardSheetOpen(sheetOpen, false)
    if (card.athlete.manual) {
        model.openCard(card.athlete.id)
        // Re-runs the search with the query already in the admin state, passing "any" as the
        // second argument.
        model.search(currentAdminState(state).query, "any")
    }
}

private fun isEnrollOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setEnrollOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHistoryOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setHistoryOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isRevokeOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setRevokeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLinkOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setLinkOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isUnlinkOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setUnlinkOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isTransferOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setTransferOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPhoneOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPhoneOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isNoteOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setNoteOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAgeDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAgeDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAthleteCardSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAthleteCardSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

//  ── dialogs ─────────────────────────────────────────────────────────────────

private fun saveAthleteEdit(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
    last: String,
    first: String,
    middle: String,
    birthYear: Int?,
) {
    // The dialog closes right after the call. The result of editAthlete is not checked, so the
    // dialog also closes when the edit is not applied.
    model.editAthlete(card.athlete.id, last, first, middle, birthYear)
    setEditOpen(state, false)
}

@Composable
private fun archiveAthleteButtons(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
) {
    // Cancel only clears the flag. The destructive button beside it runs the action and then
    // clears the same flag.
    PoolButton(
        text = "Отмена",
        onClick = { setArchiveOpen(state, false) },
        variant = PoolButtonVariant.Secondary,
    )
    PoolButton(
        text = "Убрать",
        onClick = { archiveAthleteAndClose(model, card, state) },
        destructive = true,
    )
}

private fun archiveAthleteAndClose(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
) {
    // As with editing, the confirm dialog closes right after the request whatever its outcome.
    model.archiveAthlete(card.athlete.id)
    setArchiveOpen(state, false)
}

private fun sendAthleteMessage(
    model: AdminViewModel,
    card: AthleteCard,
    body: String,
) {
    // Sends under the "client" kind, keyed to this athlete's id. No dialog state is touched here.
    model.sendMessage("client", body, athleteId = card.athlete.id)
}

private fun enrollAthleteGroup(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
    group: Group,
) {
    model.enrollAthlete(card.athlete.id, group)
    setEnrollOpen(state, false)
}

/**
 * Retries the enrollment with force = true. The athlete id comes from the conflict rather than
 * from a card, and no dialog flag is cleared here.
 */
private fun forceAgeConflictEnroll(
    model: AdminViewModel,
    conflict: AgeConflict,
) {
    model.enrollAthlete(conflict.athleteId, conflict.group, force = true)
}

@Composable
private fun clearHistoryButtons(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
) {
    PoolButton(
        text = "Отмена",
        onClick = { setHistoryOpen(state, false) },
        variant = PoolButtonVariant.Secondary,
    )
    PoolButton(
        text = "Очистить",
        onClick = { clearHistoryAndClose(model, card, state) },
        destructive = true,
    )
}

private fun clearHistoryAndClose(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
) {
    model.clearHistory(card.athlete.id)
    setHistoryOpen(state, false)
}

@Composable
private fun revokeClearanceButtons(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
) {
    PoolButton(
        text = "Отмена",
        onClick = { setRevokeOpen(state, false) },
        variant = PoolButtonVariant.Secondary,
    )
    PoolButton(
        text = "Снять допуск",
        onClick = { revokeClearanceAndClose(model, card, state) },
        destructive = true,
    )
}

private fun revokeClearanceAndClose(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
) {
    model.revokeClearance(card.athlete.id)
    setRevokeOpen(state, false)
}

private fun linkFamilyContact(
    model: AdminViewModel,
    card: AthleteCard,
    member: FamilyMember,
    state: MutableState<Boolean>,
    client: ClientRow,
) {
    // The link needs all three inputs: the athlete, the family member and the chosen client row.
    model.linkFamily(card.athlete.id, member.id, client)
    setLinkOpen(state, false)
}

@Composable
private fun unlinkFamilyButtons(
    model: AdminViewModel,
    card: AthleteCard,
    member: FamilyMember,
    state: MutableState<Boolean>,
) {
    PoolButton(
        text = "Отмена",
        onClick = { setUnlinkOpen(state, false) },
        variant = PoolButtonVariant.Secondary,
    )
    PoolButton(
        text = "Разъединить",
        onClick = { unlinkFamilyContactAndClose(model, card, member, state) },
        destructive = true,
    )
}

private fun unlinkFamilyContactAndClose(
    model: AdminViewModel,
    card: AthleteCard,
    member: FamilyMember,
    state: MutableState<Boolean>,
) {
    // Only the athlete and member ids are passed; no client row is needed to unlink.
    model.unlinkFamily(card.athlete.id, member.id)
    setUnlinkOpen(state, false)
}
