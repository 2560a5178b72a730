/*
 * Decodes issued start-date months from JSON; a missing months key yields an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartDateIssued(
    val months: List<StartDateIssuedMonth> = emptyList(),
)
