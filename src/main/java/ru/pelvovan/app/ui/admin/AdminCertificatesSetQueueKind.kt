package ru.pelvovan.app.ui.admin

/** Forwards a queue kind pick to [AdminViewModel.setQueueKind]. */
private class AdminCertificatesSetQueueKind(
    private val viewModel: AdminViewModel,
) : (String) -> Unit {
    /**
     * Passes the picked kind through as given, with no check here.
     */
    override fun invoke(kind: String) {
        viewModel.setQueueKind(kind)
    }
}
