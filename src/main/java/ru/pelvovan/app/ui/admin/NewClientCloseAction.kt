/*
 * Close callback that calls the view model's closeNewClient each time it runs.
 */
package ru.pelvovan.app.ui.admin

internal class NewClientCloseAction(private val viewModel: AdminViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeNewClient()
    }
}
