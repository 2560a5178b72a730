/*
 * Exposes the view model's whole-week toggle as a no-argument function value.
 */
package ru.pelvovan.app.ui.admin.sections

class LanesWindowToggleWholeWeek(private val viewModel: PoolWeekViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleWholeWeek()
}
