/*
 * Wraps an AdminViewModel as a no-argument callback that calls closeCard on each invoke.
 */
package ru.pelvovan.app.ui.admin

internal class AthleteCardScreenCloseCardAction(
  private val receiver: AdminViewModel,
) : Function0<Unit> {
  public override operator fun invoke() = receiver.closeCard()
}
