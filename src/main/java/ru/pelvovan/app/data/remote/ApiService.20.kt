package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/**
 * Paths carry no host or leading slash, so they resolve against whatever base the given client is
 * set up with.
 */
class ApiService(
    private val client: HttpClient,
) {

    // --- Awards ---
    // Грамоты атлета.
    suspend fun awards(athleteId: String): AwardsResponse =
        client.get("awards/athlete/$athleteId").body()

    // Дать грамоту.
    suspend fun giveAward(body: GiveAwardRequest): io.ktor.client.statement.HttpResponse =
        client.post("awards") { setBody(body) }

    /**
     * Returns the raw response without reading a body, so the caller decides what its status
     * means.
     */
    suspend fun removeAward(id: String): io.ktor.client.statement.HttpResponse =
        client.delete("awards/$id")

    suspend fun exchangeAward(body: ExchangeRequest): io.ktor.client.statement.HttpResponse =
        client.post("awards/exchange") { setBody(body) }

    // --- Community: зал славы + чат ---
    suspend fun hall(): HallResponse = client.get("hall").body()

    suspend fun chat(): ChatResponse = client.get("chat").body()

    // Вопрос в чат: текст + опциональное вложение + опц. тема.
    suspend fun ask(
        text: String,
        attachmentId: String? = null,
        topic: String? = null,
    ): HttpResponse = client.post("chat") {
        // Null attachment and topic are passed through unchanged, and text is not checked for
        // emptiness here.
        setBody(ChatRequest(text = text, attachmentId = attachmentId, topic = topic))
    }
}
