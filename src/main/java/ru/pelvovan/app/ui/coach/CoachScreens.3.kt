package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.CoachWarning
import ru.pelvovan.app.data.remote.Substitution

// Confirmation row for removing every warning of the current coach state.
@Composable
private fun DeleteWarningsButtons(
    model: CoachViewModel,
    state: State<CoachState>,
    deleteRequested: MutableState<Boolean>,
) {
    // Cancel only clears the request and removes no warnings.
    PoolButton(
        text = "Отмена",
        onClick = { writePending(deleteRequested, false) },
        variant = PoolButtonVariant.Secondary,
    )
    // The list is read from state when tapped, not when composed, so this removes the warnings
    // present at that moment. Clearing the request afterwards closes the confirmation.
    PoolButton(
        text = "Удалить",
        onClick = {
            model.removeWarnings(readCoachState(state).warnings)
            writePending(deleteRequested, false)
        },
        destructive = true,
    )
}

private fun removeDeclinedSubstitution(
    model: CoachViewModel,
    substitution: Substitution,
    requested: MutableState<Substitution?>,
) {
    // The id comes from the passed substitution, so clearing the request afterwards does not
    // change which one is declined.
    model.declineSubstitution(substitution.id)
    writeSubstitution(requested, null)
}

// Confirmation row for removing a single warning.
@Composable
private fun DeleteWarningButtons(
    model: CoachViewModel,
    warning: CoachWarning,
    requested: MutableState<CoachWarning?>,
) {
    PoolButton(
        text = "Отмена",
        onClick = { writeWarning(requested, null) },
        variant = PoolButtonVariant.Secondary,
    )
    // Uses the same call as the bulk delete, with a one-element list.
    PoolButton(
        text = "Удалить",
        onClick = {
            model.removeWarnings(listOf(warning))
            writeWarning(requested, null)
        },
        destructive = true,
    )
}

private fun readDialogOpen(state: MutableState<Boolean>) = state.value

private fun writeDialogOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readSheetOpen(state: MutableState<Boolean>) = state.value

private fun writeSheetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * The sheet is hidden first and the inbox is then reloaded, so every close refreshes it.
 */
private fun closeInboxSheet(model: CoachViewModel, visible: MutableState<Boolean>) {
    writeSheetOpen(visible, false)
    model.loadInbox()
}

private fun closeInboxDialog(model: CoachViewModel, visible: MutableState<Boolean>) {
    writeDialogOpen(visible, false)
    model.loadInbox()
}

private fun readPending(state: MutableState<Boolean>) = state.value

private fun writePending(state: MutableState<Boolean>, pending: Boolean) {
    state.value = pending
}

private fun readSubstitution(state: MutableState<Substitution?>): Substitution? = state.value

private fun readWarning(state: MutableState<CoachWarning?>): CoachWarning? = state.value
