/*
 * Bundles athlete, visit and pool-request lists with one selected athlete, which may be null.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.Visit

private data class Loaded(
    val athletes: List<Athlete>,
    val visits: List<Visit>,
    val requests: List<PoolRequest>,
    val selected: Athlete?,
)
