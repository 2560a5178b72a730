/*
 * Click handler that forwards to the view model's forgetLostMarks method.
 */
package ru.pelvovan.app.ui.coach

internal class ForgetLostMarksAction(private val viewModel: CoachViewModel) : () -> Unit {
    override fun invoke() { viewModel.forgetLostMarks() }
}
