/*
 * Invoking it forwards straight to the view model's load, with no arguments.
 */
package ru.pelvovan.app.ui.admin.sections

class LanesWindowLoadNested(private val viewModel: PoolWeekViewModel) : () -> Unit {
    override fun invoke() = viewModel.load()
}
