/*
 * Turns the view model's toggle call into a no-argument function value.
 */
package ru.pelvovan.app.ui.admin.sections

class LanesWindowToggle(private val viewModel: PoolWeekViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggle()
}
