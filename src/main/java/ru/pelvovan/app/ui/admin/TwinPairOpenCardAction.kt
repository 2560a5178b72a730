/*
 * Forwards a card code to the view model's openCard as a callback.
 */
package ru.pelvovan.app.ui.admin

private class TwinPairOpenCardAction(
    private val viewModel: AdminViewModel,
) : (String) -> Unit {
    override fun invoke(cardCode: String) = viewModel.openCard(cardCode)
}
