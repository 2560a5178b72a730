/*
 * Click handler that calls next() on the fee sheet view model.
 */
package ru.pelvovan.app.ui.coach

internal class NextFeeAction(private val viewModel: CoachSheetFeeViewModel) : () -> Unit {
    override fun invoke() { viewModel.next() }
}
