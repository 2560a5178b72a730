package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.Serializable

// Эндпоинты MAX-бота как расширения ApiService; используют internal `client`
// из того же модуля.

suspend fun ApiService.maxBotState(): MaxBotState =
    client.get("notifications/max").body()

/**
 * Sent as a POST without a body; a response with no url field decodes to a MaxBotLink whose url is
 * empty instead of failing.
 */
suspend fun ApiService.maxBotLink(): MaxBotLink =
    client.post("notifications/max/link").body()

/**
 * Отвязать бота. Если [id] равен null, запрос уходит без тела.
 */
suspend fun ApiService.maxBotOff(id: String?): HttpResponse =
    client.post("notifications/max/off") {
        if (id != null) setBody(MaxBotOffRequest(id))
    }

// Тело запроса notifications/max/off.
@Serializable
private data class MaxBotOffRequest(val id: String)
