package ru.pelvovan.app.ui.common

/**
 * Zero-argument callback that asks the view model to reload.
 */
private class RefreshFeed(
    private val viewModel: NotificationsFeedViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
