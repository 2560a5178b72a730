/*
 * Click handler that marks which review to rate by storing the item's review in the shared rateFor
 * state.
 */
package ru.pelvovan.app.ui.client

internal class InboxRowRateAction(
    private val item: InboxItem,
    private val rateFor: androidx.compose.runtime.MutableState<ru.pelvovan.app.data.remote.PendingReview?>,
) : () -> Unit {
    override fun invoke() {
        val item = item
        val rateFor = rateFor
        rateFor.value = item.review
    }
}
