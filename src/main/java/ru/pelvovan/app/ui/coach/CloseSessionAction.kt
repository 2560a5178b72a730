/*
 * Click handler that forwards to the view model's closeSession method.
 */
package ru.pelvovan.app.ui.coach

internal class CloseSessionAction(private val viewModel: CoachViewModel) : () -> Unit {
    override fun invoke() { viewModel.closeSession() }
}
