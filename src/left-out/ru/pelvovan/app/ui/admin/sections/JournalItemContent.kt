/*
 * Renders one journal row in a lazy list. The index picks an AuditEntry, and the row gets the
 * shared undo flag and a callback that marks that entry for confirmation.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.AuditEntry

internal class JournalItemContent(
  private val items: List<AuditEntry>,
  private val state: State<JournalUiState>,
  private val confirmingState: MutableState<AuditEntry?>,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val entry = items[index]
    // An undo in progress for any entry sets the flag for every row alike.
    val undoing = state.value.undoing != null
    // Keyed on the entry, so the callback is rebuilt only when a different entry appears at this
    // index.
    val onConfirm = remember(entry) { ConfirmEntryAction(entry, confirmingState) }
    JournalEntryRow(
      entry = entry,
      undoing = undoing,
      onConfirm = onConfirm,
    )
  }
}
