/*
 * Turns a list index into the key of the entry at that position in items.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.AuditEntry

internal class JournalItemKey(
  private val key: (AuditEntry) -> Any,
  private val items: List<AuditEntry>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
