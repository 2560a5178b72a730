/*
 * Serializable start-date result: the date, its changes, optional issued and facts data, and a
 * notified flag.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only date is required when decoding; absent other fields fall back to their declared defaults.
 */
@Serializable
data class StartDateDone(
    /** Дата старта. */
    val date: String,
    val changed: List<StartDateChanged> = emptyList(),
    val issued: StartDateIssued? = null,
    val notified: Boolean = false,
    val facts: StartDateFacts? = null,
)
