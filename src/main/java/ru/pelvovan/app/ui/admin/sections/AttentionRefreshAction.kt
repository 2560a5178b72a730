/*
 * Exposes the attention view model's refresh as a no-argument callback.
 */
package ru.pelvovan.app.ui.admin.sections

private class AttentionRefreshAction(
    private val viewModel: AttentionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
