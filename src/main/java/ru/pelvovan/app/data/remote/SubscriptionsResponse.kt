/*
 * Decodes a subscription list, and a missing items key gives an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionsResponse(
    val items: List<AthleteSubscription> = emptyList(),
)
