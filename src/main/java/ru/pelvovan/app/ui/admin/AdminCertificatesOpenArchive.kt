/*
 * Zero-argument callback that tells the view model to open the archive.
 */
package ru.pelvovan.app.ui.admin

private class AdminCertificatesOpenArchive(
    private val viewModel: AdminViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openArchive()
    }
}
