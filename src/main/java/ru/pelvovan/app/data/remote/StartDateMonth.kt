/*
 * Serializable period entry whose label defaults to empty and whose receipt is null when missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartDateMonth(
    val period: String,
    val label: String = "",
    val receipt: StartDateReceipt? = null,
)
