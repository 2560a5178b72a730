/*
 * Exposes viewModel.load() as a () -> Unit callback object.
 */
package ru.pelvovan.app.ui.owner

internal class LoadAnalytics(
  private val viewModel: OwnerAnalyticsViewModel,
) : Function0<Unit> {
  override fun invoke() {
    viewModel.load()
  }
}
