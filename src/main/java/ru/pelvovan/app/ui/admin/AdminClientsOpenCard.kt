/*
 * A click callback that opens the view model's card for this athlete's id.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.ClientAthlete

internal class AdminClientsOpenCard(

    private val viewModel: AdminViewModel,

    private val athlete: ClientAthlete,

) : Function0<Unit> {

    override fun invoke() = viewModel.openCard(athlete.id)

}
