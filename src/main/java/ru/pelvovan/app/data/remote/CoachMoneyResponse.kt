/*
 * Serializable wrapper for a list of CoachMoney; a missing items key decodes as an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachMoneyResponse(val items: List<CoachMoney> = emptyList())
