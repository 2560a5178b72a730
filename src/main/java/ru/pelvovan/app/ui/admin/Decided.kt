/*
 * Wraps either a pool request or a staff certificate behind one title and approval flag, so
 * callers can list decided items without branching on which kind each one is.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.StaffCertificate

/** A decided item: either a request or a certificate. */
internal sealed interface Decided {
    val title: String
    val approved: Boolean

    data class Request(val request: PoolRequest) : Decided {
        override val title get() = request.who
        /**
         * Approval holds only when the status equals "approved" exactly; any other status value
         * reads as not approved.
         */
        override val approved get() = request.status == "approved"
    }

    data class Cert(val cert: StaffCertificate) : Decided {
        /**
         * A certificate with no athlete name shows the generic "Справка" label instead.
         */
        override val title get() = cert.athleteName ?: "Справка"
        override val approved get() = cert.status == "approved"
    }
}
