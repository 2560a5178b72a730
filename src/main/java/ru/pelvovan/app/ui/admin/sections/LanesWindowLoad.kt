/*
 * Adapts the view model's load call into a no-argument function value.
 */
package ru.pelvovan.app.ui.admin.sections

class LanesWindowLoad(private val viewModel: PoolWeekViewModel) : () -> Unit {
    override fun invoke() = viewModel.load()
}
