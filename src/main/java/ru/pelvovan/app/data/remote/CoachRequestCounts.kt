/*
 * Serializable tally of coach requests per status; a count missing from decoded input, or left out
 * when constructing, becomes zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachRequestCounts(
    val pending: Int = 0,
    val returned: Int = 0,
    val approved: Int = 0,
    val rejected: Int = 0,
)
