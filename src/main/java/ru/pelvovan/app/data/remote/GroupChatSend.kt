/*
 * Serializable wrapper whose JSON form is one object with a single text key.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable data class GroupChatSend(val text: String)
