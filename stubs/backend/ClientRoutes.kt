// Stand-in backend: routes of the client (parent) role.
package ru.pelvovan.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64

// ── Small helpers ──

/** The pool's time zone: the app shows days in it. */
private val POOL_OFFSET: ZoneOffset = ZoneOffset.ofHours(7)

private fun now(): String = Instant.now().toString()

private fun poolToday(): LocalDate = OffsetDateTime.now(POOL_OFFSET).toLocalDate()

/** An object without the null fields (the app reads a missing key as its default). */
private fun objOf(vararg fields: Pair<String, Any?>): JsonObject = obj(*fields.filter { it.second != null }.toTypedArray())

private fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

private fun JsonObject.objects(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()

private fun JsonObject.strings(key: String): List<String> = (this[key] as? JsonArray)?.map { it.text }.orEmpty()

/** A record's rows: the seeded ones (client_<name>) and the ones written at run time (<name>). */
private fun PoolBackend.rows(name: String): List<JsonObject> = table(name) + table("client_$name")

/** Updates a record wherever it is kept (<name> or client_<name>). */
private fun PoolBackend.change(name: String, id: String, vararg fields: Pair<String, Any?>): JsonObject {
    val where = listOf(name, "client_$name").firstOrNull { t -> table(t).any { it.str("id") == id } }
        ?: throw HttpError(404, "Не найдено")
    return update(where, id, fields.associate { (k, v) -> k to v.toJson() })
}

private fun PoolBackend.dropRow(name: String, id: String) {
    remove(name, id)
    remove("client_$name", id)
}

private fun JsonObject.fullName(): String = listOfNotNull(str("last_name"), str("first_name")).joinToString(" ")

private fun JsonObject.groupIds(): List<String> = objects("groups").mapNotNull { it.str("id") }

/** "2026-12-16" + "17:00" → the session's start in the pool's zone. */
private fun startsAt(session: JsonObject): String =
    "${session.str("date")}T${session.str("starts_at") ?: "00:00"}:00+07:00"

private fun startOf(session: JsonObject): Instant = OffsetDateTime.parse(startsAt(session)).toInstant()

private fun userName(user: JsonObject?): String? = user?.let { listOfNotNull(it.str("last_name"), it.str("first_name")).joinToString(" ") }

// ── Whose children ──

/** The user's own children and those a main parent let them see as second parent. */
private fun PoolBackend.kidsOf(uid: String): List<JsonObject> {
    val own = table("athletes").filter { it.str("parent_id") == uid }
    val seen = table("client_guardians").filter { it.str("user_id") == uid }.mapNotNull { g ->
        table("athletes").firstOrNull { it.str("id") == g.str("athlete_id") }?.let { a ->
            val main = table("users").firstOrNull { it.str("id") == a.str("parent_id") }
            a.with("parent_role" to "guardian", "main_parent" to userName(main))
        }
    }
    return own + seen
}

private fun PoolBackend.kidOf(uid: String, athleteId: String?): JsonObject =
    kidsOf(uid).firstOrNull { it.str("id") == athleteId }
        // Staff (the athlete card's «Документы») see any child.
        ?: table("athletes").firstOrNull { it.str("id") == athleteId }?.takeIf { find("users", uid).str("role") in setOf("admin", "owner") }
        ?: throw HttpError(403, "Это не ваш ребёнок")

/** Only the main parent changes a child's papers and second parents. */
private fun PoolBackend.ownKid(uid: String, athleteId: String?): JsonObject {
    val kid = kidOf(uid, athleteId)
    if (kid.str("parent_role") == "guardian") throw HttpError(403, "Это делает основной родитель")
    return kid
}

private fun PoolBackend.group(id: String?): JsonObject? = table("groups").firstOrNull { it.str("id") == id }

private fun PoolBackend.session(id: String?): JsonObject? = table("sessions").firstOrNull { it.str("id") == id }

// ── Visits ──

/** A training of a child: the seeded session plus what the parent marked on its booking. */
private fun PoolBackend.visit(kid: JsonObject, session: JsonObject, bookingId: String, kind: String): JsonObject {
    val b = table("bookings").firstOrNull { it.str("id") == bookingId }
    return objOf(
        "booking_id" to bookingId, "kind" to kind, "status" to (b?.str("status") ?: "booked"),
        "warned_at" to b?.str("warned_at"), "warn_reason" to b?.str("warn_reason"), "late_minutes" to b?.int("late_minutes"),
        "session_id" to session.str("id"), "starts_at" to startsAt(session), "session_status" to (session.str("status") ?: "planned"),
        "coach_note" to session.str("coach_note"), "group_name" to session.str("group_name"), "coach_name" to session.str("coach_name"),
        "athlete_id" to kid.str("id"), "athlete_name" to kid.str("first_name"), "lane" to session.int("lane"),
        "cancel_reason" to session.str("cancel_reason"),
    )
}

private fun PoolBackend.visitsOf(kid: JsonObject): List<JsonObject> {
    val groups = kid.groupIds()
    val regular = table("sessions").filter { it.str("group_id") in groups }
        .map { visit(kid, it, "b-${it.str("id")}-${kid.str("id")}", "regular") }
    val makeups = table("bookings").filter { it.str("athlete_id") == kid.str("id") && it.str("kind") == "makeup" }
        .mapNotNull { b -> session(b.str("session_id"))?.let { visit(kid, it, b.str("id")!!, "makeup") } }
    return regular + makeups
}

/** The child and session a booking id stands for: a makeup booking, or "b-<session>-<athlete>". */
private fun PoolBackend.bookingTarget(uid: String, bookingId: String): Pair<JsonObject, JsonObject> {
    val booked = table("bookings").firstOrNull { it.str("id") == bookingId }
    for (kid in kidsOf(uid)) {
        val session = when {
            booked != null && booked.str("athlete_id") == kid.str("id") -> session(booked.str("session_id"))
            else -> table("sessions").firstOrNull { "b-${it.str("id")}-${kid.str("id")}" == bookingId && it.str("group_id") in kid.groupIds() }
        }
        if (session != null) return kid to session
    }
    throw HttpError(404, "Запись на тренировку не найдена")
}

private fun PoolBackend.setMakeupLeft(athleteId: String, delta: Int) {
    val a = find("athletes", athleteId)
    update("athletes", athleteId, mapOf("makeup_left" to JsonPrimitive(((a.int("makeup_left") ?: 0) + delta).coerceAtLeast(0))))
}

/** Free places of a session: the group's capacity less its children and the makeups booked there. */
private fun PoolBackend.freeAt(session: JsonObject): Int {
    val g = group(session.str("group_id"))
    val capacity = session.int("capacity") ?: g?.int("capacity") ?: 0
    val makeups = table("bookings").count { it.str("session_id") == session.str("id") && it.str("kind") == "makeup" }
    return capacity - (g?.int("enrolled") ?: 0) - makeups
}

private fun PoolBackend.credits(athleteId: String) =
    rows("makeup_credits").filter { it.str("athlete_id") == athleteId && !it.bool("used") }.sortedBy { it.str("expires_on") }

// ── Requests ──

/** Anketa fields without which a signup does not go to the administrator. */
private val ANKETA_REQUIRED = linkedMapOf(
    "child_last_name" to "фамилия ребёнка", "child_first_name" to "имя ребёнка", "child_birth_date" to "дата рождения ребёнка",
    "customer_fio" to "ФИО родителя", "customer_phone" to "телефон родителя",
)

private fun PoolBackend.anketaOf(athleteId: String): Map<String, String> =
    rows("documents").firstOrNull { it.str("id") == athleteId }?.get("data")?.let { d ->
        (d as JsonObject).mapValues { it.value.text }
    }.orEmpty()

/** «Фамилия Имя Отчество» of the child from the anketa's parts. */
private fun childFio(data: Map<String, String>): String =
    listOfNotNull(data["child_last_name"], data["child_first_name"], data["child_middle_name"]).filter { it.isNotBlank() }.joinToString(" ")

private fun PoolBackend.myRequest(uid: String, id: String): JsonObject =
    table("requests").firstOrNull { it.str("id") == id && it.str("author_id") == uid } ?: throw HttpError(404, "Заявка не найдена")

private fun PoolBackend.pendingOf(athleteId: String?): JsonObject? =
    table("requests").firstOrNull { it.str("athlete_id") == athleteId && it.str("kind") in setOf("signup", "transfer", "rejoin") && it.str("status") in setOf("pending", "returned") }

/** Training days of a group from [from] for [days] days, by the weekdays of its slots. */
private fun trainingDays(group: JsonObject, from: LocalDate, days: Long): List<LocalDate> {
    val weekdays = group.objects("slots").mapNotNull { it.int("weekday") }.toSet()
    return (0 until days).map { from.plusDays(it) }.filter { it.dayOfWeek.value in weekdays }
}

// ── Guardians ──

/** A date ("2026-12-16") or an instant; a date ends at the end of that day in the pool's zone. */
private fun instantOf(value: String): Instant =
    if (value.length == 10) LocalDate.parse(value).plusDays(1).atStartOfDay(POOL_OFFSET).toInstant() else Instant.parse(value)

private fun JsonObject.expired(): Boolean = str("expires_at")?.let { instantOf(it).isBefore(Instant.now()) } ?: false

private fun token(): String = (1..32).map { "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789".random() }.joinToString("")

private fun PoolBackend.notify(userId: String?, type: String, title: String, body: String, data: Map<String, String> = emptyMap()) {
    if (userId == null) return
    val id = (rows("notifications").mapNotNull { it.str("id")?.toLongOrNull() }.maxOrNull() ?: 0) + 1
    insert("notifications", obj("id" to id, "user_id" to userId, "category" to "info", "title" to title, "body" to body,
        "created_at" to now(), "data" to (data + ("type" to type))))
}

// ── Files ──

private fun PoolBackend.file(id: String?): JsonObject? = rows("files").firstOrNull { it.str("id") == id }

private fun PoolBackend.fileBytes(id: String): PoolBackend.Bytes {
    val f = file(id) ?: throw HttpError(404, "Файл не найден")
    val data = Base64.getDecoder().decode(f.str("data").orEmpty())
    return PoolBackend.Bytes(f.str("mime") ?: "application/octet-stream", data)
}

internal fun PoolBackend.clientRoutes() {
    // ── Children ──
    get("me/athletes") {
        obj("items" to kidsOf(userId!!).map { a ->
            val pending = pendingOf(a.str("id"))
            if (pending == null) a
            else a.with("pending_request" to objOf("id" to pending.str("id"), "kind" to pending.str("kind"),
                "status" to pending.str("status"), "group" to pending.str("group_name")))
        })
    }
    patch("me/athletes/{id}") {
        val kid = ownKid(userId!!, param("id"))
        val b = body()
        val fields = listOf("first_name", "last_name", "middle_name", "birth_date").mapNotNull { k -> b.str(k)?.takeIf { it.isNotBlank() }?.let { k to JsonPrimitive(it) } } +
            listOfNotNull(b.int("birth_year")?.let { "birth_year" to JsonPrimitive(it) }, b.str("birth_date")?.let { "birth_year" to JsonPrimitive(it.take(4).toInt()) })
        update("athletes", kid.str("id")!!, fields.toMap())
    }

    // ── Schedule, warnings, makeups ──
    get("visits/my") {
        val days = query["days"]?.toLongOrNull() ?: 21
        val from = poolToday().minusDays(1)
        val to = poolToday().plusDays(days)
        obj("items" to kidsOf(userId!!).flatMap { visitsOf(it) }.filter {
            val d = LocalDate.parse(it.str("starts_at")!!.take(10))
            !d.isBefore(from) && !d.isAfter(to)
        }.sortedBy { it.str("starts_at") })
    }
    get("visits/history/{athleteId}") {
        val kid = kidOf(userId!!, param("athleteId"))
        val marked = table("marks").filter { it.str("athlete_id") == kid.str("id") }.mapNotNull { m ->
            session(m.str("session_id"))?.let { s ->
                val warned = table("bookings").any { it.str("session_id") == s.str("id") && it.str("athlete_id") == kid.str("id") && it.str("warned_at") != null }
                objOf("id" to (m.str("id") ?: "${s.str("id")}-${kid.str("id")}"), "status" to (m.str("status") ?: "attended"),
                    "starts_at" to startsAt(s), "group_name" to s.str("group_name"), "coach_comment" to m.str("comment"),
                    "warned" to warned, "session_canceled" to (s.str("status") == "canceled"))
            }
        }
        obj("items" to marked.sortedByDescending { it.str("starts_at") })
    }
    post("visits/{bookingId}/warn") {
        val (kid, session) = bookingTarget(userId!!, param("bookingId"))
        if (session.str("status") == "canceled") throw HttpError(409, "Тренировка отменена")
        if (startOf(session).isBefore(Instant.now())) throw HttpError(409, "Тренировка уже началась — напишите тренеру")
        val b = body()
        val id = param("bookingId")
        val regular = table("bookings").none { it.str("id") == id && it.str("kind") == "makeup" }
        val fields: Map<String, Any?> = when (b.str("kind")) {
            "late" -> {
                val minutes = b.int("minutes") ?: 0
                if (minutes !in 1..60) throw HttpError(400, "Опоздание — от 1 до 60 минут")
                mapOf("status" to "booked", "late_minutes" to minutes, "warned_at" to now(), "warn_reason" to null)
            }
            "absent" -> mapOf("status" to "canceled", "late_minutes" to null, "warned_at" to now(), "warn_reason" to b.str("reason"))
            else -> throw HttpError(400, "Неизвестная отметка")
        }
        val record = table("bookings").firstOrNull { it.str("id") == id }
            ?: insert("bookings", obj("id" to id, "session_id" to session.str("id"), "athlete_id" to kid.str("id"), "kind" to "regular"))
        update("bookings", record.str("id")!!, fields.mapValues { it.value.toJson() })
        // Пропуск своей тренировки, о котором предупредили заранее, возвращается восстановлением.
        val returned = b.str("kind") == "absent" && regular && kid.str("parent_role") != "guardian" &&
            rows("makeup_credits").none { it.str("booking_id") == id }
        if (returned) {
            insert("makeup_credits", obj("athlete_id" to kid.str("id"), "booking_id" to id, "missed_at" to session.str("date"),
                "missed_group" to session.str("group_name"), "expires_on" to LocalDate.parse(session.str("date")).plusDays(30).toString()))
            setMakeupLeft(kid.str("id")!!, 1)
        }
        obj("ok" to true, "returned_to_balance" to returned, "rule" to if (returned) "warned_before_start" else null)
    }
    post("visits/{bookingId}/unwarn") {
        val (kid, _) = bookingTarget(userId!!, param("bookingId"))
        val id = param("bookingId")
        val record = table("bookings").firstOrNull { it.str("id") == id && it.str("warned_at") != null }
            ?: throw HttpError(409, "Отметки нет")
        val kind = if (record.str("status") == "canceled") "absent" else "late"
        val credit = rows("makeup_credits").firstOrNull { it.str("booking_id") == id && !it.bool("used") }
        if (credit != null) {
            dropRow("makeup_credits", credit.str("id")!!)
            setMakeupLeft(kid.str("id")!!, -1)
        }
        update("bookings", id, mapOf("status" to JsonPrimitive("booked"), "warned_at" to JsonNull, "late_minutes" to JsonNull, "warn_reason" to JsonNull))
        obj("ok" to true, "kind" to kind, "makeup_revoked" to (credit != null))
    }
    get("visits/makeup/{athleteId}") {
        obj("items" to credits(kidOf(userId!!, param("athleteId")).str("id")!!))
    }
    get("visits/makeup/{athleteId}/slots") {
        val kid = kidOf(userId!!, param("athleteId"))
        val today = poolToday()
        val slots = table("sessions").filter { s ->
            val d = LocalDate.parse(s.str("date"))
            s.str("group_id") !in kid.groupIds() && s.str("status") != "canceled" &&
                !d.isBefore(today) && !d.isAfter(today.plusDays(14)) && startOf(s).isAfter(Instant.now())
        }.sortedBy { startsAt(it) }.map { s ->
            objOf("session_id" to s.str("id"), "starts_at" to startsAt(s), "group_name" to s.str("group_name"),
                "level" to group(s.str("group_id"))?.str("level"), "coach_name" to s.str("coach_name"), "lane" to s.int("lane"),
                "free" to freeAt(s).coerceAtLeast(0))
        }
        obj("items" to slots)
    }
    post("visits/makeup") {
        val b = body()
        val kid = kidOf(userId!!, b.str("athlete_id"))
        val athlete = find("athletes", kid.str("id")!!)
        if ((athlete.int("makeup_left") ?: 0) <= 0) throw HttpError(409, "Восстановлений не осталось")
        val session = session(b.str("session_id")) ?: throw HttpError(404, "Тренировка не найдена")
        if (table("bookings").any { it.str("session_id") == session.str("id") && it.str("athlete_id") == kid.str("id") })
            throw HttpError(409, "Уже записаны на эту тренировку")
        if (freeAt(session) <= 0) throw HttpError(409, "Свободных мест уже нет")
        credits(kid.str("id")!!).firstOrNull()?.let { change("makeup_credits", it.str("id")!!, "used" to true) }
        insert("bookings", obj("session_id" to session.str("id"), "athlete_id" to kid.str("id"), "kind" to "makeup", "status" to "booked"))
        setMakeupLeft(kid.str("id")!!, -1)
        notify(userId, "makeup_booked", "Запись на восстановление", "${kid.str("first_name")} · «${session.str("group_name")}», ${session.str("date")} ${session.str("starts_at")}")
    }

    // ── Groups and requests ──
    get("groups") {
        val year = query["year"]?.toIntOrNull()
        val age = year?.let { LocalDate.now().year - it }
        obj("items" to table("groups").filter { g ->
            (query["free"] != "1" || (g.int("capacity") ?: 0) > (g.int("enrolled") ?: 0)) &&
                (query["mine"] != "1" || g.str("coach_id") == userId)
        }.map { g ->
            if (age == null) g
            else g.with("fits" to (age in (g.int("age_min") ?: 0)..(g.int("age_max") ?: 99)),
                "intake" to "${g.int("age_min")}–${g.int("age_max")} лет")
        })
    }
    get("requests/mine") {
        obj("items" to table("requests").filter { it.str("author_id") == userId }.sortedByDescending { it.str("created_at") })
    }
    get("requests/start-plan") {
        val g = group(query["group_id"]) ?: throw HttpError(404, "Группа не найдена")
        val days = trainingDays(g, poolToday().plusDays(1), 60)
        if (days.isEmpty()) throw HttpError(409, "У группы пока нет расписания")
        val start = query["start"]
        if (start != null && days.none { it.toString() == start }) throw HttpError(400, "В этот день группа не занимается")
        objOf(
            "range" to obj("min" to days.first().toString(), "max" to days.last().toString()),
            "training_days" to days.groupBy { it.toString().take(7) }.mapValues { (_, l) -> l.map { it.toString() } },
            "plan" to start?.let { obj("start" to it, "months" to JsonArray(emptyList())) },
        )
    }
    post("requests") {
        val b = body()
        val uid = userId!!
        val kind = b.str("kind") ?: throw HttpError(400, "Нет вида заявки")
        val g = group(b.str("group_id"))
        var athleteId = b.str("athlete_id")
        var status = "pending"
        val payload = mutableMapOf<String, Any?>()
        when (kind) {
            "signup" -> {
                val last = b.str("child_last_name")?.trim().orEmpty()
                val first = b.str("child_first_name")?.trim().orEmpty()
                val year = b.int("birth_year") ?: throw HttpError(400, "Укажите год рождения")
                if (last.isEmpty() || first.isEmpty()) throw HttpError(400, "Укажите фамилию и имя ребёнка")
                if (b.str("consent_pd") != "true") throw HttpError(400, "Нужно согласие на обработку данных")
                if (g == null || !g.bool("active")) throw HttpError(400, "Выберите группу")
                if (kidsOf(uid).any { it.str("last_name") == last && it.str("first_name") == first })
                    throw HttpError(409, "Этот ребёнок уже есть в «Детях»")
                athleteId = insert("athletes", objOf("parent_id" to uid, "first_name" to first, "last_name" to last,
                    "birth_year" to year, "birth_date" to b.str("birth_date"), "groups" to JsonArray(emptyList()),
                    "documents_ok" to false, "documents_missing" to ANKETA_REQUIRED.values.toList())).str("id")
                status = "draft"
                payload += mapOf("last_name" to last, "first_name" to first, "birth_year" to year, "parent_name" to b.str("parent_name"),
                    "start_date" to b.str("start_date"))
            }
            "transfer" -> {
                val kid = ownKid(uid, athleteId)
                if (kid.groupIds().isEmpty()) throw HttpError(409, "Ребёнок не в группе — отправьте заявку на зачисление")
                if (g == null || g.str("id") in kid.groupIds()) throw HttpError(400, "Выберите другую группу")
                if (pendingOf(athleteId) != null) throw HttpError(409, "Заявка уже ждёт решения")
            }
            "rejoin" -> {
                val kid = ownKid(uid, athleteId)
                if (kid.groupIds().isNotEmpty()) throw HttpError(409, "Ребёнок уже в группе")
                if (b.str("anketa_checked") != "true") throw HttpError(400, "Проверьте анкету")
                if (g == null) throw HttpError(400, "Выберите группу")
                if (pendingOf(athleteId) != null) throw HttpError(409, "Заявка уже ждёт решения")
                payload["start_date"] = b.str("start_date")
            }
            "receipt_dispute" -> {
                val kid = kidOf(uid, athleteId)
                val r = rows("receipts").firstOrNull { it.str("athlete_id") == kid.str("id") && it.str("period") == b.str("period") }
                    ?: throw HttpError(404, "Квитанция не найдена")
                if (b.str("comment").isNullOrBlank()) throw HttpError(400, "Напишите, что не так")
                if (table("requests").any { it.str("kind") == kind && it.str("status") == "pending" && it.str("athlete_id") == athleteId && (it["payload"] as? JsonObject)?.str("period") == b.str("period") })
                    throw HttpError(409, "Квитанция уже оспорена")
                payload += mapOf("period" to r.str("period"), "amount" to r.int("amount"))
            }
            "athlete_remove" -> ownKid(uid, athleteId)
            else -> throw HttpError(400, "Неизвестная заявка")
        }
        val kid = table("athletes").firstOrNull { it.str("id") == athleteId }
        val created = insert("requests", objOf(
            "kind" to kind, "status" to status, "author_id" to uid, "athlete_id" to athleteId,
            "athlete_name" to kid?.fullName(), "group_id" to g?.str("id"), "group_name" to g?.str("name"),
            "current_group_name" to kid?.objects("groups")?.firstOrNull()?.str("name"), "comment" to b.str("comment"),
            "created_at" to now(), "child_birth_year" to b.int("birth_year"), "child_birth_date" to b.str("birth_date"),
            "payload" to JsonObject(payload.filterValues { it != null }.mapValues { it.value.toJson() }),
        ))
        obj("id" to created.str("id"), "athlete_id" to athleteId, "status" to status)
    }
    post("requests/{id}/submit") {
        val r = myRequest(userId!!, param("id"))
        if (r.str("status") !in setOf("draft", "returned")) throw HttpError(409, "Заявка уже отправлена")
        if (r.str("kind") == "signup") {
            val anketa = anketaOf(r.str("athlete_id")!!)
            val missing = ANKETA_REQUIRED.filterKeys { anketa[it].isNullOrBlank() }.values
            if (missing.isNotEmpty()) throw HttpError(400, "Заполните анкету: не хватает — ${missing.joinToString(", ")}")
        }
        update("requests", r.str("id")!!, mapOf("status" to JsonPrimitive("pending"), "submitted_at" to JsonPrimitive(now())))
    }
    patch("requests/{id}") {
        val r = myRequest(userId!!, param("id"))
        if (r.str("status") !in setOf("draft", "returned")) throw HttpError(409, "Заявку уже рассматривают")
        val g = group(body().str("group_id")) ?: throw HttpError(400, "Группа не найдена")
        update("requests", r.str("id")!!, mapOf("group_id" to JsonPrimitive(g.str("id")), "group_name" to JsonPrimitive(g.str("name"))))
    }
    patch("requests/{id}/start") {
        val r = myRequest(userId!!, param("id"))
        if (r.str("status") !in setOf("draft", "returned")) throw HttpError(409, "Заявку уже рассматривают")
        val payload = (r["payload"] as? JsonObject ?: obj()).with("start_date" to body().str("start_date"))
        update("requests", r.str("id")!!, mapOf("payload" to payload))
    }

    // ── Second parent ──
    get("me/guardians") {
        val uid = userId!!
        val own = table("athletes").filter { it.str("parent_id") == uid }.mapNotNull { it.str("id") }.toSet()
        val asks = rows("guardian_requests")
        obj(
            "guardians" to table("client_guardians").filter { it.str("athlete_id") in own },
            "invites" to table("client_guardian_invites").filter { it.str("parent_id") == uid && it.str("status") == "pending" && !it.expired() }
                .map { objOf("id" to it.str("id"), "athlete_id" to it.str("athlete_id"), "name" to it.str("name"), "phone" to it.str("phone"), "expires_at" to it.str("expires_at")) },
            "requests" to asks.filter { it.str("athlete_id") in own && it.str("status") == "pending" && !it.expired() },
            "asked" to asks.filter { it.str("user_id") == uid && it.str("status") == "pending" }.map {
                objOf("id" to it.str("id"), "expired" to it.expired(), "created_at" to it.str("created_at"), "expires_at" to it.str("expires_at"),
                    "text" to if (it.expired()) null else "Запрос доступа к ребёнку: ${find("athletes", it.str("athlete_id")!!).str("first_name")}")
            },
        )
    }
    post("me/athletes/{id}/guardian-invites") {
        val kid = ownKid(userId!!, param("id"))
        val b = body()
        val phone = digits(b.str("phone"))
        if (phone.length != 10) throw HttpError(400, "Проверьте телефон")
        if (phone == digits(user.str("phone"))) throw HttpError(400, "Это ваш номер — нужен номер второго родителя")
        val t = token()
        val expires = Instant.now().plus(7, ChronoUnit.DAYS).toString()
        val inv = insert("client_guardian_invites", obj("athlete_id" to kid.str("id"), "parent_id" to userId, "name" to b.str("name"),
            "phone" to "+7$phone", "token" to t, "expires_at" to expires, "status" to "pending"))
        val url = "https://swim-club.example/invite/#$t"
        obj("token" to t, "invite_id" to inv.str("id"), "url" to url, "expires_at" to expires, "phone" to "+7$phone",
            "text" to "Приглашаю видеть ${kid.str("first_name")} в приложении бассейна: $url")
    }
    delete("me/guardian-invites/{id}") {
        val inv = table("client_guardian_invites").firstOrNull { it.str("id") == param("id") && it.str("parent_id") == userId }
            ?: throw HttpError(404, "Приглашение не найдено")
        update("client_guardian_invites", inv.str("id")!!, mapOf("status" to JsonPrimitive("canceled")))
    }
    delete("me/athletes/{athleteId}/guardians/{userId}") {
        val link = table("client_guardians").firstOrNull { it.str("athlete_id") == param("athleteId") && it.str("user_id") == param("userId") }
            ?: throw HttpError(404, "Второй родитель не найден")
        val main = table("athletes").firstOrNull { it.str("id") == link.str("athlete_id") }?.str("parent_id")
        if (userId != main && userId != link.str("user_id")) throw HttpError(403, "Это не ваш ребёнок")
        remove("client_guardians", link.str("id")!!)
        obj("ok" to true)
    }
    post("me/guardian-invites/accept") {
        val inv = table("client_guardian_invites").firstOrNull { it.str("token") == body().str("token") && it.str("status") == "pending" && !it.expired() }
            ?: throw HttpError(404, "Приглашение не найдено или устарело")
        if (digits(inv.str("phone")) != digits(user.str("phone"))) throw HttpError(403, "Приглашение отправлено на другой номер")
        val athlete = find("athletes", inv.str("athlete_id")!!)
        if (athlete.str("parent_id") == userId) throw HttpError(409, "Вы и есть основной родитель")
        if (table("client_guardians").none { it.str("athlete_id") == athlete.str("id") && it.str("user_id") == userId }) {
            insert("client_guardians", obj("athlete_id" to athlete.str("id"), "user_id" to userId, "name" to userName(user),
                "phone" to user.str("phone"), "created_at" to now()))
        }
        update("client_guardian_invites", inv.str("id")!!, mapOf("status" to JsonPrimitive("accepted")))
        notify(athlete.str("parent_id"), "guardian_accepted", "Второй родитель принял приглашение", "${userName(user)} видит ${athlete.str("first_name")}")
        obj("athlete_id" to athlete.str("id"), "athlete_name" to athlete.str("first_name"), "role_set" to listOf("client"))
    }
    post("me/guardian-requests") {
        val b = body()
        val athlete = b.str("request_id")?.let { rid ->
            val r = myRequest(userId!!, rid)
            val p = r["payload"] as? JsonObject
            table("athletes").firstOrNull { it.str("parent_id") != userId && it.str("last_name") == p?.str("last_name") && it.str("first_name") == p?.str("first_name") }
        } ?: table("athletes").firstOrNull {
            it.str("parent_id") != userId && it.str("last_name") == b.str("child_last_name") &&
                it.str("first_name") == b.str("child_first_name") && it.str("birth_date") == b.str("child_birth_date")
        } ?: throw HttpError(404, "Ребёнок не найден")
        val main = table("users").firstOrNull { it.str("id") == athlete.str("parent_id") }
        if (table("client_guardians").any { it.str("athlete_id") == athlete.str("id") && it.str("user_id") == userId })
            return@post obj("ok" to true, "already" to true, "child" to athlete.str("first_name"), "text" to "Вы уже видите ${athlete.str("first_name")}.")
        val ask = insert("client_guardian_requests", obj("athlete_id" to athlete.str("id"), "user_id" to userId, "name" to userName(user),
            "phone" to user.str("phone"), "created_at" to now(), "expires_at" to Instant.now().plus(14, ChronoUnit.DAYS).toString(), "status" to "pending"))
        notify(main?.str("id"), "guardian_request", "${userName(user)} просит доступ", "к ${athlete.str("first_name")}", mapOf("request_id" to ask.str("id")!!))
        obj("ok" to true, "id" to ask.str("id"), "status" to "pending", "child" to athlete.str("first_name"), "main_parent" to userName(main),
            "text" to "Запрос доступа отправлен. ${userName(main)} получит его и ответит.")
    }
    fun PoolBackend.Call.myAsk(): JsonObject =
        rows("guardian_requests").firstOrNull { it.str("id") == param("id") && it.str("user_id") == userId && it.str("status") == "pending" }
            ?: throw HttpError(404, "Запрос не найден")
    fun PoolBackend.Call.askToMe(): JsonObject {
        val ask = rows("guardian_requests").firstOrNull { it.str("id") == param("id") && it.str("status") == "pending" }
            ?: throw HttpError(404, "Запрос не найден")
        if (table("athletes").none { it.str("id") == ask.str("athlete_id") && it.str("parent_id") == userId }) throw HttpError(403, "Это не ваш ребёнок")
        if (ask.expired()) throw HttpError(409, "Запрос устарел")
        return ask
    }
    delete("me/guardian-requests/{id}") { change("guardian_requests", myAsk().str("id")!!, "status" to "canceled") }
    post("me/guardian-requests/{id}/renew") {
        val ask = myAsk()
        if (!ask.expired()) throw HttpError(409, "Запрос ещё ждёт ответа")
        change("guardian_requests", ask.str("id")!!, "created_at" to now(), "expires_at" to Instant.now().plus(14, ChronoUnit.DAYS).toString())
        obj("ok" to true, "id" to ask.str("id"), "status" to "pending", "text" to "Запрос доступа отправлен снова.")
    }
    post("me/guardian-requests/{id}/approve") {
        val ask = askToMe()
        val asker = table("users").firstOrNull { it.str("id") == ask.str("user_id") }
        insert("client_guardians", obj("athlete_id" to ask.str("athlete_id"), "user_id" to ask.str("user_id"), "name" to ask.str("name"),
            "phone" to (asker?.str("phone") ?: ask.str("phone")), "created_at" to now()))
        change("guardian_requests", ask.str("id")!!, "status" to "approved")
        notify(ask.str("user_id"), "guardian_request_approved", "Доступ дан", "Ребёнок теперь в «Детях»")
        obj("ok" to true, "athlete_id" to ask.str("athlete_id"), "user_id" to ask.str("user_id"))
    }
    post("me/guardian-requests/{id}/decline") {
        val ask = askToMe()
        change("guardian_requests", ask.str("id")!!, "status" to "declined")
        notify(ask.str("user_id"), "guardian_request_declined", "В доступе отказано", "Основной родитель не дал доступ")
    }

    // ── Reviews ──
    get("reviews/pending") {
        val kids = kidsOf(userId!!).mapNotNull { it.str("id") }
        obj("items" to rows("review_asks").filter { a ->
            a.str("athlete_id") in kids && table("reviews").none { it.str("session_id") == a.str("session_id") && it.str("athlete_id") == a.str("athlete_id") }
        })
    }
    post("reviews") {
        val b = body()
        val rating = b.int("rating") ?: 0
        if (rating !in 1..5) throw HttpError(400, "Оценка — от 1 до 5")
        val kid = kidOf(userId!!, b.str("athlete_id"))
        val ask = rows("review_asks").firstOrNull { it.str("session_id") == b.str("session_id") && it.str("athlete_id") == kid.str("id") }
            ?: throw HttpError(404, "Тренировку нельзя оценить")
        if (table("reviews").any { it.str("session_id") == ask.str("session_id") && it.str("athlete_id") == kid.str("id") })
            throw HttpError(409, "Оценка уже есть")
        val sentiment = when { rating >= 4 -> "positive"; rating <= 2 -> "negative"; else -> "neutral" }
        val r = insert("reviews", objOf("session_id" to ask.str("session_id"), "athlete_id" to kid.str("id"), "user_id" to userId,
            "rating" to rating, "text" to b.str("text"), "sentiment" to sentiment, "coach_id" to session(ask.str("session_id"))?.str("coach_id"), "created_at" to now()))
        obj("id" to r.str("id"), "sentiment" to sentiment)
    }

    // ── Receipts ──
    fun PoolBackend.Call.receiptsOf(kids: List<JsonObject>): List<JsonObject> = kids.flatMap { kid ->
        rows("receipts").filter { it.str("athlete_id") == kid.str("id") }.map { it.with("athlete_name" to kid.fullName()) }
    }.sortedByDescending { it.str("period") }
    get("documents/receipts/mine") { obj("items" to receiptsOf(kidsOf(userId!!))) }
    get("documents/receipts/mine/{athleteId}") {
        val items = receiptsOf(listOf(kidOf(userId!!, param("athleteId"))))
        obj("items" to items, "months" to items.map { r ->
            val owed = (r.int("amount") ?: 0) - (r.int("received") ?: 0)
            objOf("month" to r.str("period")!!.take(7), "status" to if (r.bool("paid")) "paid" else if ((r.int("received") ?: 0) > 0) "partial" else "unpaid",
                "owed" to if (r.bool("paid")) null else owed,
                "receipt" to objOf("id" to r.str("id"), "period" to r.str("period"), "attachment_id" to r.str("attachment_id"), "qr_attachment_id" to r.str("qr_attachment_id")))
        })
    }

    // ── Certificates ──
    get("certificates/athlete/{id}") {
        val kid = kidOf(userId!!, param("id"))
        obj("items" to rows("certificates").filter { it.str("athlete_id") == kid.str("id") }.sortedByDescending { it.str("created_at") },
            "cert_required" to kid.bool("cert_required"), "cleared" to kid.bool("cleared"))
    }
    get("certificates/recalc/{athleteId}") {
        val kid = kidOf(userId!!, param("athleteId"))
        obj("items" to rows("recalc_offers").filter { it.str("athlete_id") == kid.str("id") })
    }
    get("certificates/estimate/{athleteId}") {
        val kid = kidOf(userId!!, param("athleteId"))
        val from = LocalDate.parse(query["from"] ?: throw HttpError(400, "Укажите начало болезни"))
        val to = query["to"]?.let(LocalDate::parse) ?: from
        val missed = table("sessions").count { s ->
            val d = LocalDate.parse(s.str("date"))
            s.str("group_id") in kid.groupIds() && !d.isBefore(from) && !d.isAfter(to)
        }
        obj("lessons" to missed, "nothing_reason" to if (missed == 0) "В эти дни тренировок не было" else null)
    }
    post("certificates") {
        val b = body()
        val kid = kidOf(userId!!, b.str("athlete_id"))
        val kind = b.str("kind")
        if (kind !in setOf("enterobiasis", "sick_leave", "clearance")) throw HttpError(400, "Неизвестный вид справки")
        if (file(b.str("attachment_id")) == null && b.str("file_url") == null) throw HttpError(400, "Приложите файл справки")
        if (kind == "enterobiasis" && b.str("issued_on") == null) throw HttpError(400, "Укажите дату анализа")
        if (kind == "sick_leave") {
            val from = b.str("absent_from") ?: throw HttpError(400, "Укажите даты болезни")
            val to = b.str("absent_to") ?: throw HttpError(400, "Укажите даты болезни")
            if (to < from) throw HttpError(400, "«По какое» раньше, чем «Болел с»")
        }
        rows("certificates").firstOrNull { it.str("athlete_id") == kid.str("id") && it.str("kind") == kind && it.str("status") == "pending" }
            ?.let { return@post obj("id" to it.str("id"), "duplicate" to true) }
        val c = insert("certificates", objOf("athlete_id" to kid.str("id"), "athlete_name" to kid.fullName(), "kind" to kind, "status" to "pending",
            "attachment_id" to b.str("attachment_id"), "issued_on" to b.str("issued_on"), "absent_from" to b.str("absent_from"),
            "absent_to" to b.str("absent_to"), "contact_phone" to user.str("phone"), "created_at" to now()))
        obj("id" to c.str("id"), "duplicate" to false)
    }

    // ── Files (uploads: POST files in SupportRoutes) ──
    get("files/{id}") { fileBytes(param("id")) }

    // ── Anketa and papers ──
    get("documents/athlete/{id}") {
        val kid = kidOf(userId!!, param("id"))
        val doc = rows("documents").firstOrNull { it.str("id") == kid.str("id") }
        val sibling = if (doc != null) null else kidsOf(userId!!).filter { it.str("id") != kid.str("id") }
            .firstNotNullOfOrNull { s -> anketaOf(s.str("id")!!).takeIf { it.isNotEmpty() } }
        val data = doc?.let { anketaOf(kid.str("id")!!) } ?: sibling?.filterKeys { it.startsWith("customer_") || it.startsWith("passport_") || it.startsWith("address_") }.orEmpty()
        // The staff form reads the child's name as one «ФИО ребёнка».
        objOf("data" to data + childFio(data).let { if (it.isEmpty()) emptyMap() else mapOf("child_fio" to it) }, "saved" to (doc != null), "from_sibling" to (sibling != null), "updated_at" to doc?.str("updated_at"),
            "kinds" to listOf(obj("key" to "contract", "title" to "Договор"), obj("key" to "consent", "title" to "Согласие на обработку данных")))
    }
    put("documents/athlete/{id}") {
        val kid = ownKid(userId!!, param("id"))
        val id = kid.str("id")!!
        val b = body()
        val doc = rows("documents").firstOrNull { it.str("id") == id }
        if (doc?.str("updated_at") != null && b.str("updated_at") != null && b.str("updated_at") != doc.str("updated_at"))
            throw HttpError(409, "Анкету уже изменили в другом месте — открыли свежую")
        val before = anketaOf(id)
        // The staff form sends only its own fields: the rest of the anketa stays; a changed «ФИО ребёнка» sets the name's parts.
        val merged = before + (b["data"] as? JsonObject)?.mapValues { it.value.text }.orEmpty()
        val fio = merged["child_fio"]?.trim()?.split(Regex("\\s+"))?.takeIf { merged["child_fio"]!!.trim() != childFio(before) }
        val data = merged - "child_fio" + (fio?.let { w ->
            mapOf("child_last_name" to w.getOrElse(0) { "" }, "child_first_name" to w.getOrElse(1) { "" }, "child_middle_name" to w.drop(2).joinToString(" "))
        } ?: emptyMap())
        val changed = data.filter { (k, v) -> before[k] != null && before[k] != v }.mapValues { (k, v) -> obj("from" to before[k], "to" to v) }
        val at = now()
        if (doc == null) insert("documents", obj("id" to id, "data" to data, "updated_at" to at))
        else change("documents", id, "data" to data, "updated_at" to at)
        val missing = ANKETA_REQUIRED.filterKeys { data[it].isNullOrBlank() }.values.toList()
        update("athletes", id, mapOf("documents_ok" to JsonPrimitive(missing.isEmpty()), "documents_missing" to missing.toJson()))
        val phone = data["customer_phone"]?.let(::digits)?.takeIf { it.isNotEmpty() && it != digits(user.str("phone")) }
        objOf("changed" to changed, "updated_at" to at,
            "phone_mismatch" to phone?.let { "Телефон в анкете не совпадает с телефоном входа в приложение" })
    }
    get("documents/athlete/{id}/{kind}") {
        val kid = kidOf(userId!!, param("id"))
        val a = anketaOf(kid.str("id")!!)
        val title = if (param("kind") == "contract") "Договор" else "Согласие на обработку персональных данных"
        PoolBackend.Bytes("text/plain", "$title\nЗаказчик: ${a["customer_fio"].orEmpty()}\nРебёнок: ${kid.fullName()}\n".encodeToByteArray())
    }
    get("documents/papers/{id}") {
        val kid = kidOf(userId!!, param("id"))
        val teen = LocalDate.now().year - (kid.int("birth_year") ?: LocalDate.now().year) >= 14
        val required = if (teen) "passport" else "birth_certificate"
        val items = rows("papers").filter { it.str("athlete_id") == kid.str("id") }
        objOf("athlete_id" to kid.str("id"), "required" to required,
            "required_title" to if (teen) "Паспорт ребёнка" else "Свидетельство о рождении",
            "has" to items.isNotEmpty(), "has_required" to items.any { it.str("kind") == required }, "items" to items)
    }
    post("documents/papers/{id}") {
        val kid = ownKid(userId!!, param("id"))
        val b = body()
        val f = file(b.str("attachment_id")) ?: throw HttpError(400, "Файл не найден")
        if (b.str("kind") !in setOf("birth_certificate", "passport")) throw HttpError(400, "Неизвестный документ")
        rows("papers").filter { it.str("athlete_id") == kid.str("id") && it.str("kind") == b.str("kind") }.forEach { dropRow("papers", it.str("id")!!) }
        insert("papers", objOf("athlete_id" to kid.str("id"), "kind" to b.str("kind"), "attachment_id" to f.str("id"), "mime" to f.str("mime"),
            "created_at" to now(), "uploaded_by" to userId))
    }

    // ── Events ──
    get("events") {
        val kids = kidsOf(userId!!)
        obj("items" to rows("events").filter { (it.str("ends_on") ?: it.str("starts_on")!!) >= LocalDate.now().toString() || user.str("role") != "client" }
            .sortedBy { it.str("starts_on") }.map { e ->
                val signups = table("event_signups").filter { it.str("event_id") == e.str("id") }
                e.with(
                    "mine" to signups.filter { s -> kids.any { it.str("id") == s.str("athlete_id") } },
                    "signed" to signups.size, "paid" to signups.count { it.str("paid_at") != null },
                )
            })
    }
    post("events/{id}/signup") {
        if (user.str("role") in setOf("admin", "owner")) return@post staffSignup(this)
        val e = rows("events").firstOrNull { it.str("id") == param("id") } ?: throw HttpError(404, "Мероприятие не найдено")
        val kid = kidOf(userId!!, body().str("athlete_id"))
        if (!e.bool("active")) throw HttpError(409, "Набор на мероприятие закрыт")
        if (table("event_signups").any { it.str("event_id") == e.str("id") && it.str("athlete_id") == kid.str("id") })
            throw HttpError(409, "${kid.str("first_name")} уже записан(а)")
        insert("event_signups", objOf("event_id" to e.str("id"), "athlete_id" to kid.str("id"), "name" to kid.fullName(),
            "qr_attachment_id" to e.str("qr_attachment_id"), "created_at" to now()))
    }
    delete("events/{id}/signup/{athleteId}") {
        if (user.str("role") in setOf("admin", "owner")) return@delete staffSignout(this)
        val kid = kidOf(userId!!, param("athleteId"))
        val s = table("event_signups").firstOrNull { it.str("event_id") == param("id") && it.str("athlete_id") == kid.str("id") }
            ?: throw HttpError(404, "Записи нет")
        if (s.str("paid_at") != null) throw HttpError(409, "Взнос уже оплачен — отменить запись может администратор")
        remove("event_signups", s.str("id")!!)
        obj("ok" to true)
    }

    // ── Awards ──
    get("awards/athlete/{athleteId}") {
        val kid = kidOf(userId!!, param("athleteId"))
        val items = rows("awards").filter { it.str("athlete_id") == kid.str("id") }.sortedByDescending { it.str("session_date") }
        fun count(kind: String) = items.count { it.str("kind") == kind }
        val medals = count("medal")
        val cups = count("cup") + medals / 10
        obj("medals" to medals, "cups" to cups, "trophies" to count("trophy") + cups / 10, "symbols" to count("symbol"),
            "clouds" to count("cloud"), "to_next_cup" to 10 - medals % 10, "items" to items)
    }
    get("hall") { obj("season" to "${LocalDate.now().year}", "items" to rows("hall")) }

    // ── Photos and videos ──
    get("media") {
        val kids = kidsOf(userId!!)
        val groups = kids.flatMap { it.groupIds() }.toSet()
        val hidden = table("media_hidden").filter { it.str("user_id") == userId }.mapNotNull { it.str("post_id") }.toSet()
        obj("items" to rows("media").filter { p ->
            p.str("id") !in hidden && when {
                query["group_id"] != null -> p.str("group_id") == query["group_id"]
                user.str("role") != "client" -> true
                p.str("athlete_id") != null -> kids.any { it.str("id") == p.str("athlete_id") }
                else -> p.str("group_id") in groups
            }
        }.sortedByDescending { it.str("created_at") })
    }
    get("media/{postId}/files/{fileId}") {
        val post = rows("media").firstOrNull { it.str("id") == param("postId") } ?: throw HttpError(404, "Снимок не найден")
        if (post.objects("files").none { it.str("id") == param("fileId") }) throw HttpError(404, "Снимок не найден")
        fileBytes(param("fileId"))
    }
    post("media/{id}/hide") {
        rows("media").firstOrNull { it.str("id") == param("id") } ?: throw HttpError(404, "Снимок не найден")
        insert("media_hidden", obj("post_id" to param("id"), "user_id" to userId))
    }
    post("photo-consent") {
        val b = body()
        val consent = b.bool("consent")
        val kids = b.str("athlete_id")?.let { listOf(ownKid(userId!!, it)) }
            ?: kidsOf(userId!!).filter { it.str("parent_role") != "guardian" }
        kids.forEach { update("athletes", it.str("id")!!, mapOf("photo_consent" to JsonPrimitive(consent), "photo_consent_at" to JsonPrimitive(now()))) }
        obj("ok" to true, "consent" to consent, "updated" to kids.size,
            "items" to kids.map { obj("athlete_id" to it.str("id"), "name" to it.fullName()) })
    }

    // ── Chats ──
    // The family's thread with the pool is the one the admin's «Чаты» works ("chat_messages", rows without a kind); the coach branches are "chat".
    fun chatTable(kind: String?) = if ((kind ?: "office") == "office") "chat_messages" else "chat"
    fun PoolBackend.Call.branch(kind: String, athleteId: String?): List<JsonObject> {
        val cleared = table("chat_cleared").filter { it.str("user_id") == userId && it.str("kind") == kind && it.str("athlete_id") == athleteId }
            .mapNotNull { it.str("at") }.maxOrNull()
        return rows(chatTable(kind)).filter {
            it.str("client_id") == userId && (it.str("kind") ?: "office") == kind && (kind == "office" || it.str("athlete_id") == athleteId) &&
                (cleared == null || it.str("created_at")!! > cleared)
        }.sortedBy { it.str("created_at") }
    }
    fun PoolBackend.Call.say(kind: String, athleteId: String?, text: String?, extra: Map<String, Any?>): JsonObject {
        if (text.isNullOrBlank()) throw HttpError(400, "Напишите сообщение")
        return insert(chatTable(kind), objOf("client_id" to userId, "kind" to kind, "athlete_id" to athleteId, "body" to text.trim(), "from_staff" to false,
            "author_name" to userName(user), "created_at" to now(), *extra.toList().toTypedArray()))
    }
    get("chat") { obj("items" to branch("office", null)) }
    post("chat") {
        val b = body()
        b.str("attachment_id")?.let { if (file(it) == null) throw HttpError(400, "Вложение не найдено") }
        say("office", null, b.str("text"), mapOf("attachment_id" to b.str("attachment_id"), "topic" to b.str("topic")))
    }
    get("chat/branches") {
        val kids = kidsOf(userId!!)
        val office = branch("office", null)
        val items = listOfNotNull(office.takeIf { it.isNotEmpty() }?.let { "office" to (null to it) }) +
            kids.mapNotNull { k -> branch("coach", k.str("id")).takeIf { it.isNotEmpty() }?.let { "coach" to (k to it) } }
        obj("items" to items.map { (kind, p) ->
            val (kid, msgs) = p
            val g = kid?.objects("groups")?.firstOrNull()
            objOf("kind" to kind, "athlete_id" to kid?.str("id"), "athlete_name" to kid?.str("first_name"), "coach_name" to g?.str("coach_name"),
                "group_name" to g?.str("name"), "last_body" to msgs.last().str("body"), "last_at" to msgs.last().str("created_at"),
                "waiting" to msgs.count { it.bool("from_staff") && it.str("read_at") == null },
                "can_write" to (kid == null || kid.groupIds().isNotEmpty()))
        })
    }
    get("chat/branch") {
        if (user.str("role") == "coach") return@get coachBranch()
        val kind = query["kind"] ?: "office"
        val items = branch(kind, query["athlete_id"])
        items.filter { it.bool("from_staff") && it.str("read_at") == null }.forEach { change(chatTable(kind), it.str("id")!!, "read_at" to now()) }
        obj("items" to branch(kind, query["athlete_id"]), "cleared" to table("chat_cleared").any { it.str("user_id") == userId && it.str("kind") == kind })
    }
    post("chat/branch") {
        if (user.str("role") == "coach") return@post coachBranchSend()
        val b = body()
        val kind = b.str("kind") ?: "office"
        if (kind == "coach") {
            val kid = kidOf(userId!!, b.str("athlete_id"))
            val g = group(kid.groupIds().firstOrNull()) ?: throw HttpError(409, "Ребёнок больше не занимается у этого тренера")
            say("coach", kid.str("id"), b.str("text"), mapOf("coach_id" to g.str("coach_id"), "session_id" to b.str("session_id"), "booking_id" to b.str("booking_id")))
        } else say("office", null, b.str("text"), emptyMap())
        obj("ok" to true)
    }
    delete("chat/branch") {
        val kind = query["kind"] ?: "office"
        val hidden = branch(kind, query["athlete_id"]).size
        insert("chat_cleared", objOf("user_id" to userId, "kind" to kind, "athlete_id" to query["athlete_id"], "at" to now()))
        obj("ok" to true, "hidden" to hidden)
    }
    post("chat/{id}/ack") {
        if (user.str("role") == "coach") return@post coachAck(param("id"))
        val m = (rows("chat") + rows("chat_messages")).firstOrNull { it.str("id") == param("id") && it.str("client_id") == userId && it.bool("from_staff") }
            ?: throw HttpError(404, "Сообщение не найдено")
        change(chatTable(m.str("kind")), m.str("id")!!, "acked_at" to now())
        obj("ok" to true)
    }

    // ── MAX messenger bot ──
    get("notifications/max") {
        val bots = rows("max_bots").filter { it.str("user_id") == userId }
        obj("available" to true, "linked" to bots.isNotEmpty(), "on" to bots.any { it.bool("on") }, "bot_url" to "https://max.ru/swimclub_bot",
            "bots" to bots.map { objOf("id" to it.str("id"), "name" to it.str("name"), "on" to it.bool("on")) })
    }
    post("notifications/max/link") {
        val t = token()
        insert("max_links", obj("user_id" to userId, "token" to t, "created_at" to now()))
        obj("url" to "https://max.ru/swimclub_bot?start=$t")
    }
    post("notifications/max/off") {
        val id = bodyText.takeIf { it.isNotBlank() }?.let { body().str("id") }
        val bots = rows("max_bots").filter { it.str("user_id") == userId && (id == null || it.str("id") == id) }
        if (bots.isEmpty()) throw HttpError(404, "MAX-бот не подключён")
        bots.forEach { dropRow("max_bots", it.str("id")!!) }
    }
}
