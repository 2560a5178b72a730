/*
 * Holds one reason string, serialized by kotlinx.serialization as a single-field object.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CancelRequest(val reason: String)
