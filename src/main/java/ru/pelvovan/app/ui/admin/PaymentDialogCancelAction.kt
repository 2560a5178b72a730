/*
 * Wraps the view model's cancelPayment call as a plain () -> Unit callback.
 */
package ru.pelvovan.app.ui.admin

internal class PaymentDialogCancelAction(private val viewModel: AdminViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelPayment()
    }
}
