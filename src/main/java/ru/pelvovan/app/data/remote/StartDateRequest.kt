/*
 * Serializable payload pairing a date string with a map of amounts keyed by string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartDateRequest(val date: String, val amounts: Map<String, Double>)
