/*
 * Click handler that declines the item's guardian request through the view model; it does nothing
 * when the item has no request.
 */
package ru.pelvovan.app.ui.client

internal class InboxRowDeclineAccessAction(
    private val item: InboxItem,
    private val viewModel: ClientViewModel,
) : () -> Unit {
    override fun invoke() {
        val item = item
        val viewModel = viewModel
        item.guardianRequest?.let { viewModel.declineGuardianRequest(it) }
    }
}
