/*
 * Exposes PoolScheduleViewModel.openPdf as a plain no-argument function value.
 */
package ru.pelvovan.app.ui.admin.sections

private class PoolScheduleOpenPdf(
    private val viewModel: PoolScheduleViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.openPdf()
    }
}
