package ru.pelvovan.app.data.remote

import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

// --- семья в карточке ребёнка (staff) ---
// The first commit calls these from the athlete card but declares no endpoint for them; the paths
// follow the staff/users and staff/athletes routes beside them.

/** «Одна семья с…»: учётка [userId] и учётка [clientId] считаются одной семьёй. */
suspend fun ApiService.linkFamily(userId: String, clientId: String): HttpResponse =
    client.post("staff/users/$userId/family") { setBody(mapOf("client_id" to clientId)) }

/** Разъединить семью учётки [userId]. */
suspend fun ApiService.detachFamily(userId: String): HttpResponse =
    client.delete("staff/users/$userId/family")

/** Перенести ребёнка к учётке другого родителя [clientId]. */
suspend fun ApiService.reassignParent(athleteId: String, clientId: String): HttpResponse =
    client.post("staff/athletes/$athleteId/owner") { setBody(mapOf("client_id" to clientId)) }
