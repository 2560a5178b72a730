/*
 * Serializable wrapper that carries a list of Athlete values under the items key.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AthletesResponse(val items: List<Athlete>)
