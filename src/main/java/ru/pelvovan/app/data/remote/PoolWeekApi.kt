/*
 * Extensions on ApiService send GET requests to dashboard pool endpoints and decode each response
 * body into its typed response class.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

/** Дашборд: недельная сетка бассейна. */
suspend fun ApiService.poolScheduleWeek(from: String? = null): PoolWeekResponse =
    client.get("dashboard/pool-schedule/week") {
        // A null or blank from adds no query parameter at all.
        from?.takeIf { it.isNotBlank() }?.let { parameter("from", it) }
    }.body()

suspend fun ApiService.poolLanes(day: String): PoolLanesResponse =
    client.get("dashboard/pool-lanes") {
        // Unlike from, day is always sent, even when blank.
        parameter("day", day)
    }.body()
