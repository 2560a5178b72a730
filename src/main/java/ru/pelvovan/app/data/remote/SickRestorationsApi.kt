/*
 * Fetches sick-decision data with a GET through ApiService's client, filtered by a period string
 * and an optional group, and decodes the reply as SickDecisionsResponse.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

const val SICK_PERIOD_MONTH = "month"
const val SICK_PERIOD_PREV_MONTH = "prev_month"
const val SICK_PERIOD_YEAR = "year"

/**
 * GET /certificates/sick-decisions?period&group_id.
 * period — month|prev_month|year (см. SICK_PERIOD_*); group_id optional.
 */
suspend fun ApiService.sickDecisions(period: String, groupId: String?): SickDecisionsResponse =
    client.get("certificates/sick-decisions") {
        parameter("period", period)
        // A null groupId leaves the query parameter out entirely, so no empty group_id is sent.
        groupId?.let { parameter("group_id", it) }
    }.body()
