/*
 * Passes each entered string as is to the view model's setTo.
 */
package ru.pelvovan.app.ui.owner

internal class OwnerFinanceToSetter(private val viewModel: OwnerFinanceViewModel) : (String) -> Unit {
    override fun invoke(value: String) { viewModel.setTo(value) }
}
