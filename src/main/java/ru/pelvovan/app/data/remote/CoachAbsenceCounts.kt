/*
 * Serializable pending and answered tallies, each decoding as zero when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachAbsenceCounts(
    val pending: Int = 0,
    val answered: Int = 0,
)
