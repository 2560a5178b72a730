package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

/**
 * Читаемая записка про дорожку после переноса. null, если дорожка не менялась
 * или не пришла.
 */
fun MoveSessionResponse.laneNote(): String? {
    if (!laneChanged) return null
    val l = lane ?: return null
    // A non-null laneFrom marks the lane the session could not keep.
    return if (laneFrom != null) "Дорожка $l: дорожка ${laneFrom} в это время занята другой группой." else "Дорожка $l — свободная в это время."
}

/**
 * Началось ли занятие. Предпочитает серверный [Session.started]; иначе сравнивает
 * startsAt (ISO8601) с текущим временем. Если startsAt не разобрать - false.
 */
fun Session.hasStarted(): Boolean =
    started ?: runCatching { Instant.parse(startsAt) <= Clock.System.now() }.getOrDefault(false)

/** POST /sessions/{id}/move - перенос занятия; пустая причина отправляется как null. */
suspend fun ApiService.moveSession(id: String, startsAt: String, reason: String): MoveSessionResponse =
    client.post("sessions/$id/move") {
        // Whitespace-only reasons are sent as null as well.
        setBody(MoveSessionRequest(startsAt, reason.trim().ifBlank { null }))
    }.body<MoveSessionResponse>()

/** POST /sessions/{id}/restore - восстановление отменённого занятия. */
suspend fun ApiService.restoreSession(id: String): RestoreSessionResponse =
    client.post("sessions/$id/restore").body<RestoreSessionResponse>()

/**
 * Дата (первые 10 символов, ISO) + время "HH:MM" в часовом поясе бассейна ->
 * ISO-строка момента времени. null, если разобрать не вышло.
 */
fun poolInstant(date: String, time: String): String? = runCatching {
    // Needs at least two numeric parts: "9:30:00" uses only 9 and 30, while "9" or "9:xx" throws
    // and yields null.
    val (h, m) = time.split(":").map { it.trim().toInt() }
    // take(10) keeps just the yyyy-MM-dd prefix of a date-time string; local 09:30 in Asia/Tomsk
    // (UTC+7) becomes 02:30Z.
    LocalDate.parse(date.take(10)).atTime(h, m).toInstant(TimeZone.of("Asia/Tomsk")).toString()
}.getOrNull()

/** GET /dashboard/pool-schedule. */
suspend fun ApiService.poolSchedule(): PoolScheduleResponse =
    client.get("dashboard/pool-schedule").body<PoolScheduleResponse>()

/**
 * POST /groups/{id}/slots - добавление занятия из ячейки расписания.
 * body=null отправляется пустым телом.
 */
suspend fun ApiService.addSlotInCell(groupId: String, body: SlotRequest?): CellSlotResponse =
    client.post("groups/$groupId/slots") {
        setBody(body)
    }.body<CellSlotResponse>()

/** GET /dashboard/pool-schedule.pdf - PDF расписания (с увеличенным таймаутом запроса). */
suspend fun ApiService.poolSchedulePdf(): ByteArray =
    client.get("dashboard/pool-schedule.pdf") {
        // 180_000 ms is three minutes and applies to this request only.
        timeout { requestTimeoutMillis = 180_000 }
    }.body<ByteArray>()

/**
 * Параллельно загружает расписание, активные группы и тренеров. Ошибка загрузки
 * групп или тренеров не роняет весь экран: вместо них пустой список и флаг ошибки.
 */
suspend fun ApiService.poolBoard(): PoolBoard = coroutineScope {
    val s = async { poolSchedule() }
    // runCatching inside async keeps a group or staff failure from cancelling the scope; a
    // poolSchedule() failure is not caught and cancels the whole board.
    val g = async { runCatching { groups().items.filter { it.active } } }
    val st = async { runCatching { staff().items.filter { "coach" in it.roles } } }
    val groupsR = g.await()
    val staffR = st.await()
    PoolBoard(s.await(), groupsR.getOrElse { emptyList() }, staffR.getOrElse { emptyList() },
        groupsR.isFailure, staffR.isFailure)
}
