package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

class ApiService(private val client: HttpClient) {
    /**
     * Returns the HttpResponse unread, so the caller handles its status and body.
     */
    suspend fun approveRequest(id: String, body: DecisionRequest?): HttpResponse =
        client.post("requests/$id/approve") { setBody(body) }

    suspend fun rejectRequest(id: String, body: DecisionRequest?): HttpResponse =
        client.post("requests/$id/reject") { setBody(body) }

    /** Закрытие заявки; тело — пустой DecisionRequest. */
    suspend fun closeRequest(id: String): HttpResponse =
        client.post("requests/$id/close") { setBody(DecisionRequest()) }

    /**
     * Оспаривание отработки по заявке: число занятий `lessons` и необязательная заметка
     * (пустая или из пробелов не отправляется).
     */
    suspend fun disputeMakeup(id: String, lessons: Int, note: String?): HttpResponse =
        client.post("requests/$id/makeup") {
            // A blank or whitespace-only note becomes null, so "  " is not sent as text, while " a
            // " goes unchanged.
            setBody(DisputeMakeupRequest(lessons, note?.takeIf { it.isNotBlank() }))
        }

    /** Возврат заявки. */
    suspend fun returnRequest(id: String, note: String?): HttpResponse =
        client.post("requests/$id/return") { setBody(ReturnRequest(note)) }

    /** Перевод заявки в группу. */
    suspend fun changeRequestGroup(id: String, groupId: String?): HttpResponse =
        client.patch("requests/$id") { setBody(RequestGroupChange(groupId)) }

    /** Сдвиг даты старта заявки. */
    suspend fun changeRequestStart(id: String, startDate: String?): HttpResponse =
        client.patch("requests/$id/start") { setBody(RequestStartChange(startDate)) }

    /** Правка данных своего спортсмена. */
    suspend fun editMyAthlete(id: String, body: OwnAthleteEdit?): HttpResponse =
        client.patch("me/athletes/$id") { setBody(body) }

    /**
     * Unlike the request methods, this one reads the reply and parses it into SlotResponse, so
     * callers get the decoded slot and not the raw HttpResponse.
     */
    suspend fun addSlot(groupId: String?, body: SlotRequest?): SlotResponse =
        client.post("groups/$groupId/slots") { setBody(body) }.body()

    /**
     * Addresses the slot by its id alone, without the group id in the path.
     */
    suspend fun moveSlot(slotId: String?, body: SlotRequest?): SlotResponse =
        client.patch("groups/slots/$slotId") { setBody(body) }.body()

}
