/*
 * Extension functions on ApiService that send GET requests through its Ktor client to analytics
 * endpoints and deserialize each response body into the declared return type.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

suspend fun ApiService.analyticsToday(): AnalyticsToday = client.get("analytics/today").body()
/**
 * The days value, 30 by default, is always sent as a query parameter.
 */
suspend fun ApiService.analyticsUsage(days: Int = 30): AnalyticsUsage =
    client.get("analytics/usage") { parameter("days", days) }.body()
/**
 * A null month leaves the parameter out of the request instead of sending an empty value; the
 * club, mix and coaches calls below do the same.
 */
suspend fun ApiService.analyticsMoney(month: String?): AnalyticsMoney =
    client.get("analytics/money") { month?.let { parameter("month", it) } }.body()
suspend fun ApiService.analyticsClub(month: String?): AnalyticsClub =
    client.get("analytics/club") { month?.let { parameter("month", it) } }.body()
suspend fun ApiService.analyticsMix(month: String?): AnalyticsMix =
    client.get("analytics/mix") { month?.let { parameter("month", it) } }.body()
suspend fun ApiService.analyticsCoaches(month: String?): AnalyticsCoaches =
    client.get("analytics/coaches") { month?.let { parameter("month", it) } }.body()
