/*
 * Sends each edited URL string to the view model's editPersonalUrl, as a callable function object.
 */
package ru.pelvovan.app.ui.coach

internal class CoachProfileEditPersonalUrlAction(
    private val viewModel: CoachProfileViewModel,
) : (String) -> Unit {
    override fun invoke(url: String) {
        viewModel.editPersonalUrl(url)
    }
}
