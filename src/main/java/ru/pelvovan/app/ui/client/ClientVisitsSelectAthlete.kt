/*
 * Forwards a selected Athlete to ClientViewModel.select, behaving the same as
 * ClientProgressSelectAthlete.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Athlete

internal class ClientVisitsSelectAthlete(
    private val receiver: ClientViewModel
) : (Athlete) -> Unit {
    override fun invoke(athlete: Athlete) { receiver.select(athlete) }
}
