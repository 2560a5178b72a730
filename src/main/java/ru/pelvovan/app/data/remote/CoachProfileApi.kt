package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody

/**
 * filledEducation applies this limit only after trimming and dropping empty entries, so blank
 * entries never take a slot: [blank, A, B, C, D] keeps A, B and C.
 */
const val COACH_EDUCATION_MAX = 3
const val COACH_EDUCATION_FIELD_MAX = 200

/**
 * Обрезает пробелы, убирает пустые образования, сохраняя порядок,
 * и оставляет не больше трёх.
 */
fun List<CoachEducation>.filledEducation(): List<CoachEducation> =
    map { CoachEducation(it.university.trim(), it.faculty.trim()) }
        .filter { it.university.isNotEmpty() || it.faculty.isNotEmpty() }
        .take(COACH_EDUCATION_MAX)

/** Вуз и направление одной строкой через запятую. */
fun CoachEducation.shownText(): String =
    listOf(university.trim(), faculty.trim())
        .filter { it.isNotEmpty() }
        .joinToString(separator = ", ")

/** Моя анкета тренера. */
suspend fun ApiService.myCoachProfile(): CoachProfileResponse =
    client.get("me/coach-profile").body()

/** Отправить анкету тренера. */
suspend fun ApiService.submitCoachProfile(data: CoachProfileData): CoachProfileSubmitted =
    client.post("me/coach-profile") {
        setBody(CoachProfileRequest(data = data))
    }.body()

/** Сохранить личные данные тренера. */
suspend fun ApiService.saveMyCoachPersonal(body: CoachPersonalRequest?): CoachPersonalSaved =
    client.put("me/coach-profile/personal") {
        setBody(body)
    }.body()

/** Мой рабочий календарь. */
suspend fun ApiService.myCoachCalendar(): CoachCalendarOverview =
    client.get("me/calendar").body()

/** Разрешить или запретить запись поверх занятого времени. */
suspend fun ApiService.setCoachOverBusy(allow: Boolean): CoachCalendarOverview =
    client.post("me/calendar/over-busy") {
        setBody(OverBusyRequest(allow = allow))
    }.body()

/** Выпустить ссылку на рабочий календарь. */
suspend fun ApiService.issueCoachCalendarLink() {
    // The response is discarded, so the caller gets no value back from this request.
    client.post("me/calendar/link") {
        // An empty map is set as the body so the POST carries an empty object rather than no body
        // at all.
        setBody(emptyMap<String, String>())
    }
}

/** Подключить внешний календарь по ссылке. */
suspend fun ApiService.addCoachBusyCalendar(url: String): CoachBusyCalendar =
    client.post("me/calendar/busy") { setBody(BusyCalendarRequest(url = url)) }.body()

/** Отключить внешний календарь. */
suspend fun ApiService.removeCoachBusyCalendar(id: String) {
    client.delete("me/calendar/busy/$id")
}

/** Опросить внешний календарь сейчас. */
suspend fun ApiService.syncCoachBusyCalendar(id: String): CoachBusyCalendar =
    client.post("me/calendar/busy/$id/sync") { setBody(emptyMap<String, String>()) }.body()
