/*
 * Serializable holder of four integer counts; any absent field decodes as zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GuestCounts(
    val visitors: Int = 0,
    val anonymous: Int = 0,
    val seconds: Int = 0,
    val sessions: Int = 0,
)
