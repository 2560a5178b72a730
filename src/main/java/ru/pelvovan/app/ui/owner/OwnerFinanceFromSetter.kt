/*
 * Passes each entered string as is to the view model's setFrom.
 */
package ru.pelvovan.app.ui.owner

internal class OwnerFinanceFromSetter(private val viewModel: OwnerFinanceViewModel) : (String) -> Unit {
    override fun invoke(value: String) { viewModel.setFrom(value) }
}
