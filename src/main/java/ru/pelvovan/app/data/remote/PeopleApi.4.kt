package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/** Полностью стереть группу навсегда. */
suspend fun ApiService.purgeGroup(groupId: String): GroupPurged =
    client.delete("groups/$groupId/forever").body()

// ── support chat ──────────────────────────────

/** Все чат-треды. */
suspend fun ApiService.chatThreads(): ChatThreadsResponse =
    client.get("chat/threads").body()

/** Thread of messages с конкретным клиентом. */
suspend fun ApiService.chatThread(clientId: String): ChatResponse =
    client.get("chat/$clientId").body()

/** Отправить сообщение в чат. */
suspend fun ApiService.replyToClient(clientId: String, text: String): HttpResponse =
    client.post("chat/$clientId") { setBody(TextRequest(text)) }

/** Очистить чат с клиентом. */
suspend fun ApiService.clearChatThread(clientId: String): ChatClearResponse =
    client.delete("chat/$clientId").body()
