/*
 * Wraps an AdminViewModel as a no-argument callback that calls askStartDate on each invoke.
 */
package ru.pelvovan.app.ui.admin

internal class AthleteCardScreenAskStartDateAction(
  private val receiver: AdminViewModel,
) : Function0<Unit> {
  public override operator fun invoke() = receiver.askStartDate()
}
