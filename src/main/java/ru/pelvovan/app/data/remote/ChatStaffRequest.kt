/*
 * Serializable request body whose only field is the message text.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatStaffRequest(
    val text: String,
)
