/*
 * Exposes PoolScheduleViewModel.load as a plain no-argument function value.
 */
package ru.pelvovan.app.ui.admin.sections

private class PoolScheduleLoad(
    private val viewModel: PoolScheduleViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.load()
    }
}
