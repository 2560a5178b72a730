/*
 * Holds one snapshot of the admin data: the summary, pending certificates, clients, groups,
 * requests, returned requests, staff and missing rows. The missingLoaded flag is kept beside the
 * missing list, since an empty list alone doesn't tell whether it was loaded.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.MissingRow
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.data.remote.Summary

internal data class Loaded(
    val summary: Summary,
    val pending: List<Certificate>,
    val clients: List<ClientRow>,
    val groups: List<Group>,
    val requests: List<PoolRequest>,
    val returned: List<PoolRequest>,
    val staff: List<StaffMember>,
    val missing: List<MissingRow>,
    val missingLoaded: Boolean,
)
