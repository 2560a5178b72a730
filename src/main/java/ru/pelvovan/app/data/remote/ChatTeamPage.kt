/*
 * Serializable page of team messages; absent fields decode to an empty list, zero unread, and not
 * cleared.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatTeamPage(
    val items: List<ChatTeamMessage> = emptyList(),
    val unread: Int = 0,
    val cleared: Boolean = false
)
