package ru.pelvovan.app.ui.admin

/** Forwards a queue status pick to [AdminViewModel.setQueueStatus]. */
private class AdminCertificatesSetQueueStatus(
    private val viewModel: AdminViewModel,
) : (String) -> Unit {
    /**
     * Passes the picked status through as given, with no filtering here.
     */
    override fun invoke(status: String) {
        viewModel.setQueueStatus(status)
    }
}
