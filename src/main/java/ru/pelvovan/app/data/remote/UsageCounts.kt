/*
 * Serializable usage counters; any field missing from the input decodes as zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UsageCounts(
    val users: Int = 0,
    val app: Int = 0,
    val site: Int = 0,
    val both: Int = 0,
    val seconds: Int = 0,
    val sessions: Int = 0,
)
