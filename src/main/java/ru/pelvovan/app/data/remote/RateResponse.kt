/*
 * Serializable reply to a rating request, holding a returned id and a sentiment string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RateResponse(
    val id: String,
    val sentiment: String,
)
