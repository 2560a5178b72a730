/*
 * Passes each chosen FinancePeriod as is to the view model's choosePeriod.
 */
package ru.pelvovan.app.ui.owner

internal class OwnerFinancePeriodChooser(private val viewModel: OwnerFinanceViewModel) : (FinancePeriod) -> Unit {
    override fun invoke(period: FinancePeriod) { viewModel.choosePeriod(period) }
}
