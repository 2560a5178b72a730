/*
 * A zero-argument callback that forwards to the view model's openNewClient.
 */
package ru.pelvovan.app.ui.admin

internal class AdminClientsOpenNewClient(

    private val viewModel: AdminViewModel,

) : Function0<Unit> {

    override fun invoke() = viewModel.openNewClient()

}
