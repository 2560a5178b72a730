/*
 * Serializable status record whose absent fields decode as false or zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PersonalSummary(
    val enabled: Boolean = false,
    val connected: Boolean = false,
    val pending: Int = 0,
)
