/*
 * Adapts viewModel.select into an (AnalyticsPart) -> Unit callback, passing each part straight
 * through.
 */
package ru.pelvovan.app.ui.owner

internal class SelectAnalyticsPart(
  private val viewModel: OwnerAnalyticsViewModel,
) : Function1<AnalyticsPart, Unit> {
  override fun invoke(part: AnalyticsPart) {
    viewModel.select(part)
  }
}
