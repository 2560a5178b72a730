/*
 * Wraps the view model's twin-pair loading as a no-argument callback.
 */
package ru.pelvovan.app.ui.admin

private class TwinPairLoadAction(
    private val viewModel: AdminViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.loadTwinPairs()
}
