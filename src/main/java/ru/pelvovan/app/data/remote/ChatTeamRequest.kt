/*
 * Serializable payload with one text field, which has no default, so decoding requires it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatTeamRequest(val text: String)
