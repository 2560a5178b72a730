/*
 * Serializable record: period is required when decoding, while a missing label decodes to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FirstMonthPeriod(
    val period: String,
    val label: String? = null,
)
