/*
 * Serializable nomination rule; missing about and metric fields decode as empty strings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NominationRule(
    val id: String,
    val title: String,
    val about: String = "",
    val metric: String = "",
)
