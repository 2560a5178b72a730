/*
 * Click handler that stores its entry as the one awaiting confirmation, replacing whatever entry
 * the shared state held before.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.AuditEntry

internal class ConfirmEntryAction(
  private val entry: AuditEntry,
  private val confirmingState: MutableState<AuditEntry?>,
) : () -> Unit {
  override fun invoke() {
    confirmingState.value = entry
  }
}
