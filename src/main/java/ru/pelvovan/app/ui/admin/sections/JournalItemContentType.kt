/*
 * Adapts a content-type function that takes an entry to the index lookup a lazy list calls; an
 * index outside items throws.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.AuditEntry

internal class JournalItemContentType(
  private val contentType: (AuditEntry) -> Any?,
  private val items: List<AuditEntry>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
