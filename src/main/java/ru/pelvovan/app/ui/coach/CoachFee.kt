package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.CoachEvent
import ru.pelvovan.app.data.remote.CoachEventChild
import ru.pelvovan.app.data.remote.coachEventPaid
import ru.pelvovan.app.data.remote.coachEventUnpaid

/** Отметить наличный взнос за мероприятие; итог словами: сколько сдачи. */
suspend fun ApiService.coachFeePaidWords(eventId: String, child: CoachEventChild, amount: Int): String {
    val r = coachEventPaid(eventId, child.athleteId, amount)
    val base = if (r.added) "взнос $amount ₽ отмечен" else "взнос уже был отмечен"
    return if (r.change > 0) "$base, сдача ${r.change} ₽" else base
}

/** Снять отметку о взносе; итог словами: что вернули из сдачи. */
suspend fun ApiService.coachFeeUnpaidWords(eventId: String, child: CoachEventChild): String {
    val r = coachEventUnpaid(eventId, child.athleteId)
    return listOfNotNull(
        "отметка о взносе снята",
        r.changeBack.takeIf { it > 0 }?.let { "сдачу $it ₽ вернуть в кассу" },
        r.changeKept.takeIf { it > 0 }?.let { "сдача $it ₽ остаётся у родителя" },
    ).joinToString(", ")
}

/** Свежая копия мероприятия с сервера; пустые поля берутся из прежней. */
internal fun CoachEvent.merged(fresh: CoachEvent): CoachEvent = fresh.copy(
    title = fresh.title.ifBlank { title },
    startsOn = fresh.startsOn.ifBlank { startsOn },
    price = fresh.price ?: price,
)
