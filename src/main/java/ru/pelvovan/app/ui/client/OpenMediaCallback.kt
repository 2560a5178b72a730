/*
 * Lets the view model's media opener be passed around as a plain () -> Unit.
 */
package ru.pelvovan.app.ui.client

/** Calls [ClientViewModel.openMedia]. */
internal class OpenMediaCallback(private val viewModel: ClientViewModel) : () -> Unit {
    override fun invoke() = viewModel.openMedia()
}
