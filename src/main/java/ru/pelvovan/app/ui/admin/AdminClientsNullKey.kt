/*
 * Yields null as the key for any client athlete it is given.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.ClientAthlete

object AdminClientsNullKey : Function1<ClientAthlete, Nothing?> {

    override fun invoke(it: ClientAthlete) = null

}
