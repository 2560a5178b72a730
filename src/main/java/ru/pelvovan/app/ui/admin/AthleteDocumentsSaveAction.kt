/*
 * Wraps a DocumentsViewModel as a no-argument callback that calls save on each invoke.
 */
package ru.pelvovan.app.ui.admin

internal class AthleteDocumentsSaveAction(
  private val receiver: DocumentsViewModel,
) : Function0<Unit> {
  public override operator fun invoke() = receiver.save()
}
