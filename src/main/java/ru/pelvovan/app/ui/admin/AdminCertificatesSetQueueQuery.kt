package ru.pelvovan.app.ui.admin

/** Forwards the queue search query to [AdminViewModel.setQueueQuery]. */
private class AdminCertificatesSetQueueQuery(
    private val viewModel: AdminViewModel,
) : (String) -> Unit {
    /**
     * Forwards every query change as typed, without trimming or waiting.
     */
    override fun invoke(query: String) {
        viewModel.setQueueQuery(query)
    }
}
