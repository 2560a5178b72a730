package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/** Групповой чат: список чатов, лента, отправка и удаление сообщений. */
suspend fun ApiService.groupChats(mine: Boolean = false): GroupChatList =
    client.get("group-chat") {
        // The "mine" query parameter is added only when mine is true, so the default call requests
        // the list with no filter parameter.
        if (mine) {
            parameter("mine", "1")
        }
    }.body()

/**
 * Both branches issue the same GET; background only adds the X-Pool-Background header.
 */
suspend fun ApiService.groupChatFeed(groupId: String, background: Boolean = false): GroupChatFeed =
    if (background) client.get("group-chat/$groupId") { header("X-Pool-Background", "1") }.body()
    else client.get("group-chat/$groupId").body()

suspend fun ApiService.sendGroupChat(groupId: String, text: String) {
    // The response is not read, so the caller gets Unit whatever the server returns.
    client.post("group-chat/$groupId") { setBody(GroupChatSend(text = text)) }
}

suspend fun ApiService.removeGroupChatMessage(groupId: String, messageId: String) {
    // Both identifiers go straight into the path, without escaping.
    client.delete("group-chat/$groupId/$messageId")
}
