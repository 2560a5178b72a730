/*
 * Sends each edited URL string to the view model's editMaxUrl, as a callable function object.
 */
package ru.pelvovan.app.ui.coach

internal class CoachProfileEditMaxUrlAction(
    private val viewModel: CoachProfileViewModel,
) : (String) -> Unit {
    override fun invoke(url: String) {
        viewModel.editMaxUrl(url)
    }
}
