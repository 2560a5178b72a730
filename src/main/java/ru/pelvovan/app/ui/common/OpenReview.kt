package ru.pelvovan.app.ui.common

/**
 * Passes a review id to the view model. It holds no item.
 */
private class OpenReview(
    private val viewModel: NotificationsFeedViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.openReview(id)
    }
}
