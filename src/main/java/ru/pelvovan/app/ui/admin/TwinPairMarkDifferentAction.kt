/*
 * A no-argument callback bound to one twin pair that marks it different through the view model.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.TwinPair

internal class TwinPairMarkDifferentAction(
    private val viewModel: AdminViewModel,
    private val pair: TwinPair,
) : () -> Unit {
    override fun invoke() {
        viewModel.markTwinsDifferent(pair)
    }
}
