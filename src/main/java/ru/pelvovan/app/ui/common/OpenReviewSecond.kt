package ru.pelvovan.app.ui.common

/**
 * Passes a review id straight to the view model, with no item.
 */
private class OpenReviewSecond(
    private val viewModel: NotificationsFeedViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.openReview(id)
    }
}
