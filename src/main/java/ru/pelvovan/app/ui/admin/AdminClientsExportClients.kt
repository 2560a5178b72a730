/*
 * A callback that starts the client export through the view model.
 */
package ru.pelvovan.app.ui.admin

internal class AdminClientsExportClients(

    private val viewModel: AdminViewModel,

) : Function0<Unit> {

    override fun invoke() = viewModel.exportClients()

}
