/*
 * Zero-argument callback that forwards to the view model's refresh.
 */
package ru.pelvovan.app.ui.admin

private class AdminCertificatesRefresh(
    private val viewModel: AdminViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
