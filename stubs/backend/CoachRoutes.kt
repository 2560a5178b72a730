// Stand-in backend: routes of the coach role: the day's trainings and their roster, marks (sent by the
// app's MarkQueue), reminders, the coach's groups (members, moving a child, a parent's password or phone),
// substitutions, absences, photos to a group, coach chats, questionnaire, calendars, personal trainings,
// pool lanes, event fees, signup requests and the shift.
// A record in "coach_down" makes the trainings' routes answer 503, as an unreachable server would not answer.
// Own seed keys: coach_bookings, coach_substitutions, coach_peer_messages, coach_events, coach_event_signups,
// coach_personal_bookings, coach_chat.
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
import java.time.LocalTime
import java.time.ZoneId

private val POOL_ZONE: ZoneId = ZoneId.of("Asia/Tomsk")

private fun stamp(): String = Instant.now().toString()
private fun poolToday(): LocalDate = LocalDate.now(POOL_ZONE)

/** "17:00" or an instant → "HH:MM" in the pool's zone. */
private fun clock(value: String): String =
    if ('T' in value) Instant.parse(value).atZone(POOL_ZONE).toLocalTime().toString().take(5) else value.take(5)

/** A date and a time ("17:00" or an instant) as an instant in the pool's zone. */
private fun instant(date: String, time: String): String =
    LocalDate.parse(date.take(10)).atTime(LocalTime.parse(clock(time))).atZone(POOL_ZONE).toInstant().toString()

private fun JsonObject.objs(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()
private fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.roleList(): List<String> = (this["roles"] as? JsonArray)?.map { it.text } ?: listOfNotNull(str("role"))
private fun JsonObject.kidName() = listOfNotNull(str("first_name"), str("last_name")).joinToString(" ")
private fun JsonObject.personName() = listOfNotNull(str("first_name"), str("last_name")).joinToString(" ")
private fun JsonObject.fullName() = listOfNotNull(str("last_name"), str("first_name")).joinToString(" ")

private fun PoolBackend.rowsOf(vararg names: String): List<JsonObject> = names.flatMap { table(it) }
private fun PoolBackend.userOf(id: String?): JsonObject? = table("users").firstOrNull { it.str("id") == id }
private fun PoolBackend.kidsIn(groupId: String?) = table("athletes").filter { a ->
    a.str("archived_at") == null && a.objs("groups").any { it.str("id") == groupId }
}
private fun PoolBackend.myGroups(coachId: String?) = table("groups").filter { it.str("coach_id") == coachId && it["active"] != JsonPrimitive(false) }
private fun PoolBackend.myKids(coachId: String?) = myGroups(coachId).flatMap { g -> kidsIn(g.str("id")).map { it to g } }
private fun PoolBackend.isStaff(u: JsonObject) = u.roleList().any { it == "admin" || it == "owner" }

/** Only the coach of the child's group (or the administration) acts on a child. */
private fun PoolBackend.Call.ownKid(athleteId: String?): JsonObject {
    val kid = backend.table("athletes").firstOrNull { it.str("id") == athleteId } ?: throw HttpError(404, "Ребёнок не найден")
    if (!backend.isStaff(user) && backend.myKids(userId).none { it.first.str("id") == athleteId }) throw HttpError(403, "Это не ваш ученик")
    return kid
}

internal fun PoolBackend.notifyUser(userId: String?, type: String, title: String, body: String, data: Map<String, String> = emptyMap()) {
    if (userId == null) return
    val next = (table("notifications").mapNotNull { it.str("id")?.toLongOrNull() }.maxOrNull() ?: 0) + 1
    table("notifications") += obj("id" to next, "user_id" to userId, "category" to "info", "title" to title, "body" to body,
        "created_at" to stamp(), "data" to (data + ("type" to type)))
}

/** The training routes answer 503 while "coach_down" holds a record. */
private fun PoolBackend.live() {
    if (table("coach_down").isNotEmpty()) throw HttpError(503, "Сервер недоступен")
}

// ── Trainings and the roster ──

private fun PoolBackend.markOf(sessionId: String, athleteId: String) =
    table("marks").firstOrNull { it.str("session_id") == sessionId && it.str("athlete_id") == athleteId }

/** A parent's warning (late / won't come) on a booking "b-<session>-<athlete>". */
private fun PoolBackend.bookingOf(sessionId: String, athleteId: String) =
    rowsOf("bookings", "coach_bookings").lastOrNull { it.str("id") == "b-$sessionId-$athleteId" }

/** Paid through the month of [day]: a subscription, a payment of that month or "paid_until". */
private fun PoolBackend.paidUntil(kid: JsonObject): String? {
    val id = kid.str("id")
    return (table("subscriptions").filter { it.str("athlete_id") == id && it.str("status") != "canceled" }.mapNotNull { it.str("valid_to") } +
        table("payments").filter { it.str("athlete_id") == id }.mapNotNull { p ->
            p.str("month")?.let { LocalDate.parse(it.take(7) + "-01").plusMonths(1).minusDays(1).toString() }
        } + listOfNotNull(kid.str("paid_until"))).maxOrNull()
}

private fun PoolBackend.paidOn(kid: JsonObject, day: String): Boolean = (paidUntil(kid) ?: "") >= day.take(10)

private fun PoolBackend.sessionOut(s: JsonObject): JsonObject {
    val sid = s.str("id")!!
    val date = s.str("date")!!.take(10)
    val kids = kidsIn(s.str("group_id"))
    // A mark "booked" only carries the coach's comment: the parent's warning still holds.
    val canceled = kids.count { k -> markOf(sid, k.str("id")!!)?.str("status") in setOf(null, "booked") && bookingOf(sid, k.str("id")!!)?.str("status") == "canceled" }
    return s.with(
        "starts_at" to instant(date, s.str("starts_at")!!), "ends_at" to instant(date, s.str("ends_at")!!),
        "booked" to kids.size - canceled, "marked" to table("marks").count { it.str("session_id") == sid && it.str("status") != "booked" },
        "warned" to kids.count { bookingOf(sid, it.str("id")!!)?.str("warned_at") != null },
    )
}

private fun PoolBackend.sessionCard(s: JsonObject): JsonObject {
    val sid = s.str("id")!!
    val month = s.str("date")!!.take(7)
    val roster = kidsIn(s.str("group_id")).map { k ->
        val aid = k.str("id")!!
        val m = markOf(sid, aid)
        val b = bookingOf(sid, aid)
        obj(
            "booking_id" to "b-$sid-$aid", "kind" to "group", "status" to (m?.str("status")?.takeIf { it != "booked" } ?: b?.str("status") ?: "booked"),
            "warned_at" to b?.str("warned_at"), "warn_reason" to b?.str("warn_reason"),
            "late_minutes" to (m?.get("late_minutes") ?: b?.get("late_minutes")), "coach_comment" to m?.str("coach_comment"),
            "athlete_id" to aid, "name" to k.kidName(), "contact_phone" to userOf(k.str("parent_id"))?.str("phone"),
            "cert_valid_to" to k.str("cert_valid_to"), "cert_required" to k["cert_required"], "cleared" to k["cleared"],
            "photo_consent" to k["photo_consent"], "pay_status" to if (paidOn(k, s.str("date")!!)) "paid" else "unpaid",
            "awards" to table("awards").filter { it.str("session_id") == sid && it.str("athlete_id") == aid },
        )
    }
    return obj("session" to sessionOut(s), "roster" to roster, "pay_month" to "$month-01",
        "announcements" to table("announcements").filter { it.str("session_id") == sid })
}

private fun PoolBackend.sessionRoutes() {
    get("sessions") {
        live()
        val from = query["from"] ?: "0000"
        val to = query["to"] ?: "9999"
        val everyone = query["all"] == "1" && isStaff(user)
        val items = table("sessions").filter { it.str("date")!!.take(10) in from..to && (everyone || it.str("coach_id") == userId) }
            .map { sessionOut(it) }.sortedBy { it.str("starts_at") }
        obj("items" to items)
    }
    get("sessions/{id}") {
        live()
        sessionCard(find("sessions", param("id")))
    }
    post("sessions/{id}/mark") {
        live()
        val s = find("sessions", param("id"))
        if (s.str("status") == "canceled") throw HttpError(409, "Тренировка отменена — отмечать некого")
        val b = body()
        val aid = b.str("athlete_id") ?: throw HttpError(400, "Нет спортсмена")
        val kid = kidsIn(s.str("group_id")).firstOrNull { it.str("id") == aid } ?: throw HttpError(400, "Спортсмен не из этой группы")
        val status = b.str("status") ?: throw HttpError(400, "Нет отметки")
        if (status !in setOf("booked", "attended", "late", "missed")) throw HttpError(400, "Неизвестная отметка")
        val old = markOf(s.str("id")!!, aid)
        if (status == "booked") old?.let { table("marks").remove(it) }
        else if (old != null) update("marks", old.str("id")!!, mapOf("status" to JsonPrimitive(status), "late_minutes" to (b["late_minutes"] ?: JsonNull)))
        else insert("marks", obj("session_id" to s.str("id"), "athlete_id" to aid, "status" to status, "kind" to "group", "late_minutes" to b["late_minutes"], "by" to userId))
        // Не был или отметка снята — награды за эту тренировку снимаются, кроме уже потраченных.
        var removed = 0
        var kept = 0
        if (status == "booked" || status == "missed") {
            table("awards").filter { it.str("session_id") == s.str("id") && it.str("athlete_id") == aid }.forEach {
                if (it.flag("spent")) kept++ else { remove("awards", it.str("id")!!); removed++ }
            }
        }
        obj("consumed" to (status == "attended" || status == "late"), "no_subscription" to (status != "booked" && !paidOn(kid, s.str("date")!!)),
            "awards_removed" to removed, "awards_kept" to kept)
    }
    post("sessions/{id}/note") {
        val s = find("sessions", param("id"))
        val text = body().str("text").orEmpty().trim()
        update("sessions", s.str("id")!!, mapOf("coach_note" to if (text.isEmpty()) JsonNull else JsonPrimitive(text)))
        Unit
    }
}

// ── The coach's groups ──

private fun PoolBackend.recountGroups() {
    for (g in table("groups").toList()) update("groups", g.str("id")!!, mapOf("enrolled" to JsonPrimitive(kidsIn(g.str("id")).size)))
}

private fun PoolBackend.groupRoutes() {
    get("groups/{id}/members") {
        val g = find("groups", param("id"))
        val month = poolToday().toString().take(7)
        obj("pay_month" to "$month-01", "items" to kidsIn(g.str("id")).map { a ->
            val parent = userOf(a.str("parent_id"))
            obj(
                "id" to a.str("id"), "name" to listOfNotNull(a.fullName(), a.str("middle_name")).joinToString(" "), "birth_year" to a.int("birth_year"),
                "contact_phone" to parent?.str("phone"), "contact_name" to parent?.fullName(), "contact_id" to parent?.str("id"), "sub_valid_to" to paidUntil(a),
                "cert_valid_to" to a.str("cert_valid_to"), "cert_required" to a["cert_required"], "cleared" to a["cleared"],
                "pay_status" to if (paidOn(a, poolToday().toString())) "paid" else "unpaid",
            )
        })
    }
    post("groups/{id}/move-in") {
        val target = find("groups", param("id"))
        val b = body()
        val kid = ownKid(b.str("athlete_id"))
        val from = b.str("from_group_id")
        if (kid.objs("groups").none { it.str("id") == from }) throw HttpError(409, "Ребёнок уже не числится в этой группе")
        if (!isStaff(user) && target.str("coach_id") != userId) throw HttpError(403, "Перевести в группу другого тренера может администратор")
        if (kidsIn(target.str("id")).size >= (target.int("capacity") ?: 0)) throw HttpError(409, "В группе «${target.str("name")}» нет свободных мест")
        val age = kid.int("birth_year")?.let { poolToday().year - it }
        val fits = age == null || age in (target.int("age_min") ?: 0)..(target.int("age_max") ?: 99)
        if (!fits && !b.flag("ignore_age")) throw HttpError(409, "Группа не по возрасту: переведите вопреки возрасту, если берут")
        val groups = kid.objs("groups").map {
            if (it.str("id") == from) obj("id" to target.str("id"), "name" to target.str("name"), "discipline" to target.str("discipline"), "coach_name" to target.str("coach_name")) else it
        }
        update("athletes", kid.str("id")!!, mapOf("groups" to JsonArray(groups)))
        recountGroups()
        val parent = kid.str("parent_id")
        notifyUser(parent, "group_move", "Перевод в другую группу", "${kid.kidName()} теперь занимается в группе «${target.str("name")}»")
        obj("ok" to true, "group" to target.str("name"), "athlete" to kid.kidName(), "from_group" to table("groups").firstOrNull { it.str("id") == from }?.str("name"),
            "notified" to listOfNotNull(parent).size)
    }
    get("groups/{id}/photo-consent") {
        val kids = kidsIn(find("groups", param("id")).str("id"))
        val refused = kids.filter { it["photo_consent"] == JsonPrimitive(false) }
        val unasked = kids.filter { it["photo_consent"] == null || it["photo_consent"] is JsonNull }
        obj(
            "enrolled" to kids.size, "allowed" to kids.count { it.flag("photo_consent") },
            "families" to (kids - refused.toSet()).mapNotNull { it.str("parent_id") }.distinct().size,
            "refused" to refused.map { obj("athlete_id" to it.str("id"), "name" to it.kidName()) },
            "unasked" to unasked.map { obj("athlete_id" to it.str("id"), "name" to it.kidName()) },
            "refused_warning" to refused.takeIf { it.isNotEmpty() }?.let { r -> "Не снимайте: ${r.joinToString { it.kidName() }} — родители против съёмки" },
            "unasked_warning" to unasked.takeIf { it.isNotEmpty() }?.let { u -> "Согласие ещё не дали: ${u.joinToString { it.kidName() }}" },
        )
    }
    post("dashboard/remind") {
        val b = body()
        val kind = b.str("kind") ?: throw HttpError(400, "О чём напомнить?")
        val today = poolToday().toString()
        var sent = 0; var already = 0; var skipped = 0
        for (id in (b["athlete_ids"] as? JsonArray).orEmpty().map { it.text }) {
            val kid = table("athletes").firstOrNull { it.str("id") == id }
            if (kid == null || (!isStaff(user) && myKids(userId).none { it.first.str("id") == id })) { skipped++; continue }
            if (table("reminders").any { it.str("athlete_id") == id && it.str("kind") == kind && it.str("day") == today }) { already++; continue }
            table("reminders") += obj("athlete_id" to id, "kind" to kind, "day" to today, "by" to userId)
            if (kind == "cert") notifyUser(kid.str("parent_id"), "cert", "Напоминание о справке", "${kid.kidName()}: принесите медицинскую справку.", mapOf("athlete_id" to id))
            else if (kind == "docs") notifyUser(kid.str("parent_id"), "docs", "Напоминание об анкете", "${kid.kidName()}: заполните анкету и договор в приложении.", mapOf("athlete_id" to id))
            else notifyUser(kid.str("parent_id"), "payment", "Напоминание об оплате", "${kid.kidName()}: абонемент за месяц не оплачен.", mapOf("athlete_id" to id))
            sent++
        }
        obj("sent" to sent, "skipped" to skipped, "already_today" to already)
    }
    // A coach resets the password or the login phone of a parent of their own pupils; staff of anyone.
    fun PoolBackend.Call.parentOfMine(id: String): JsonObject {
        val target = find("users", id)
        val allowed = user.roleList().any { it in setOf("admin", "owner", "support") } ||
            (user.roleList().contains("coach") && myKids(userId).any { it.first.str("parent_id") == id })
        if (!allowed) throw HttpError(403, "Нет доступа")
        return target
    }
    post("staff/users/{id}/password-reset") {
        val target = parentOfMine(param("id"))
        val password = (100000..999999).random().toString()
        update("users", param("id"), mapOf("password" to JsonPrimitive(password), "password_is_default" to JsonPrimitive(true)))
        access.values.removeAll { it == param("id") }
        refresh.values.removeAll { it == param("id") }
        obj("ok" to true, "password" to password, "user" to obj("id" to param("id"), "name" to target.fullName(), "phone" to target.str("phone")))
    }
    post("staff/users/{id}/login-phone") {
        parentOfMine(param("id"))
        val phone = "+7" + digits(body().str("phone"))
        if (digits(phone).length != 10) throw HttpError(400, "Нужен номер из 10 цифр")
        val holder = table("users").firstOrNull { it.str("id") != param("id") && digits(it.str("phone")) == digits(phone) }
        val released = holder?.let {
            val empty = it.roleList() == listOf("client") && table("athletes").none { a -> a.str("parent_id") == it.str("id") }
            if (!empty) throw HttpError(409, "Этот номер уже у другого человека: ${it.fullName()}")
            update("users", it.str("id")!!, mapOf("phone" to JsonNull))
            obj("name" to it.fullName(), "phone" to it.str("phone"))
        }
        update("users", param("id"), mapOf("phone" to JsonPrimitive(phone)))
        obj("ok" to true, "phone" to phone, "released" to released)
    }
}

// ── Substitutions ──

private fun PoolBackend.substitutionRoutes() {
    fun subs() = rowsOf("substitutions", "coach_substitutions")
    fun sub(id: String) = subs().firstOrNull { it.str("id") == id } ?: throw HttpError(404, "Передача не найдена")
    fun change(id: String, vararg fields: Pair<String, Any?>) {
        val where = listOf("substitutions", "coach_substitutions").first { t -> table(t).any { it.str("id") == id } }
        update(where, id, fields.associate { (k, v) -> k to v.toJson() })
    }
    /** The trainings a substitution hands over: one session or the giver's trainings of the period. */
    fun sessionsOf(s: JsonObject) = table("sessions").filter {
        if (s.str("session_id") != null) it.str("id") == s.str("session_id")
        else it.str("coach_id") == s.str("from_coach_id") && it.str("date")!!.take(10) in s.str("from_date")!!..s.str("to_date")!!
    }
    get("substitutions") {
        val today = poolToday().toString()
        obj("items" to subs().filter {
            (it.str("to_coach_id") == userId && !it.flag("hidden_to")) || (it.str("from_coach_id") == userId && !it.flag("hidden_from"))
        }.map { s ->
            s.with("sessions" to sessionsOf(s).size, "finished" to ((s.str("to_date") ?: sessionsOf(s).maxOfOrNull { it.str("date")!! } ?: today) < today))
        })
    }
    get("substitutions/free") {
        val days = query["session_id"]?.let { listOf(find("sessions", it).str("date")!!.take(10)) }
            ?: listOf(query["from_date"] ?: poolToday().toString(), query["to_date"] ?: poolToday().toString())
        val busy = table("sessions").filter { it.str("date")!!.take(10) in days.first()..days.last() }
        obj("sessions" to busy.count { it.str("coach_id") == userId }, "items" to table("users").filter { u ->
            u.str("id") != userId && u.roleList().contains("coach")
        }.map { u ->
            obj("id" to u.str("id"), "name" to u.personName(), "phone" to u.str("phone"), "busy" to busy.filter { it.str("coach_id") == u.str("id") }.map { obj() })
        })
    }
    post("substitutions") {
        val b = body()
        val to = userOf(b.str("to_coach_id"))?.takeIf { it.roleList().contains("coach") } ?: throw HttpError(400, "Выберите тренера")
        if (to.str("id") == userId) throw HttpError(400, "Себе передать нельзя")
        if (b.str("session_id") == null && (b.str("from_date") == null || b.str("to_date") == null)) throw HttpError(400, "Укажите тренировку или даты")
        b.str("session_id")?.let { sid -> if (find("sessions", sid).str("coach_id") != userId) throw HttpError(403, "Это не ваша тренировка") }
        val s = insert("substitutions", b.with("status" to "pending", "from_coach_id" to userId, "from_coach" to user.personName(),
            "to_coach" to to.personName(), "created_at" to stamp()))
        notifyUser(to.str("id"), "substitution", "Просят подменить", "${user.personName()} просит провести тренировки")
        s
    }
    post("substitutions/{id}/accept") {
        val s = sub(param("id"))
        if (s.str("to_coach_id") != userId) throw HttpError(403, "Эта передача не вам")
        if (s.str("status") != "pending") throw HttpError(409, "На передачу уже ответили")
        sessionsOf(s).forEach {
            update("sessions", it.str("id")!!, mapOf("coach_id" to JsonPrimitive(userId), "coach_name" to JsonPrimitive(user.personName()),
                "substituted_from" to JsonPrimitive(s.str("from_coach"))))
        }
        change(param("id"), "status" to "accepted", "answered_at" to stamp())
        notifyUser(s.str("from_coach_id"), "substitution", "Передача принята", "${user.personName()} проведёт ваши тренировки")
        Unit
    }
    post("substitutions/{id}/decline") {
        val s = sub(param("id"))
        if (s.str("to_coach_id") != userId) throw HttpError(403, "Эта передача не вам")
        if (s.str("status") != "pending") throw HttpError(409, "На передачу уже ответили")
        change(param("id"), "status" to "declined", "answered_at" to stamp())
        notifyUser(s.str("from_coach_id"), "substitution", "Передача отклонена", "${user.personName()} не сможет подменить")
        Unit
    }
    delete("substitutions/{id}") {
        val s = sub(param("id"))
        if (s.str("from_coach_id") != userId) throw HttpError(403, "Отменить может тот, кто передаёт")
        if (s.str("status") == "accepted") {
            sessionsOf(s).filter { it.str("coach_id") == s.str("to_coach_id") }.forEach {
                update("sessions", it.str("id")!!, mapOf("coach_id" to JsonPrimitive(userId), "coach_name" to JsonPrimitive(user.personName()), "substituted_from" to JsonNull))
            }
        }
        change(param("id"), "status" to "canceled")
        Unit
    }
    post("substitutions/{id}/hide") {
        val s = sub(param("id"))
        if (s.str("status") == "pending") throw HttpError(409, "Сначала дождитесь ответа")
        change(param("id"), if (s.str("to_coach_id") == userId) "hidden_to" to true else "hidden_from" to true)
        Unit
    }
    post("substitutions/hide-finished") {
        val today = poolToday().toString()
        val done = subs().filter { it.str("status") != "pending" && (it.str("to_date") ?: "9999") < today &&
            (it.str("to_coach_id") == userId || it.str("from_coach_id") == userId) }
        done.forEach { change(it.str("id")!!, if (it.str("to_coach_id") == userId) "hidden_to" to true else "hidden_from" to true) }
        obj("ok" to true, "hidden" to done.size)
    }
}

// ── Absences ──

/** Titles of the admin's answers to a report, as the coach's list and the admin's archive show them. */
private val ABSENCE_OUTCOMES = mapOf(
    "transferred" to "Переведён", "will_attend" to "Будет ходить", "note" to "Ответ словами", "seen" to "Принято", "closed" to "Закрыто",
)

/** The coaches' reports with the given status as the admin's requests of kind absence: the report, the child's groups then and now, the family's contact. */
internal fun PoolBackend.absenceRequests(status: String): List<JsonObject> = table("absence_reports").filter { it.str("status") == status }.map { r ->
    val kid = table("athletes").firstOrNull { it.str("id") == r.str("athlete_id") }
    val parent = userOf(kid?.str("parent_id"))
    obj(
        "id" to r.str("id"), "kind" to "absence", "status" to status, "created_at" to r.str("created_at"), "athlete_id" to r.str("athlete_id"),
        "athlete_name" to (kid?.fullName() ?: r.str("child_name")), "reviewed_at" to r.str("reviewed_at"), "reviewed_by_name" to r.str("reviewed_by_name"),
        "absence" to obj(
            "reason" to r.str("note"), "groups" to r.objs("groups"), "groups_now" to kid?.objs("groups").orEmpty(),
            "coach_name" to userOf(r.str("coach_id"))?.personName(), "reporter_role" to "coach", "parent_name" to parent?.personName(),
            "parent_phone" to parent?.str("phone"), "parent_id" to parent?.str("id"), "child_first_name" to kid?.str("first_name"),
            "notes" to r.objs("notes"), "outcome" to r.str("outcome"), "outcome_title" to r.str("outcome_title"), "answer" to r.str("answer"),
        ),
    )
}

private fun PoolBackend.absenceRoutes() {
    fun reportOf(athleteId: String?) = table("absence_reports").lastOrNull { it.str("athlete_id") == athleteId && it.str("status") == "pending" }
    get("coach/absence-flags") {
        val threshold = 2
        val today = poolToday().toString()
        obj("thresholds" to obj("streak" to threshold), "items" to myKids(userId).mapNotNull { (kid, g) ->
            val aid = kid.str("id")!!
            val past = table("sessions").filter { it.str("group_id") == g.str("id") && it.str("date")!!.take(10) < today && it.str("status") != "canceled" }
                .sortedByDescending { it.str("date") }
            val streak = past.takeWhile { markOf(it.str("id")!!, aid)?.str("status") == "missed" }
            if (streak.size < threshold) return@mapNotNull null
            val last = past.firstOrNull { markOf(it.str("id")!!, aid)?.str("status") in setOf("attended", "late") }
            val report = reportOf(aid)
            obj(
                "athlete_id" to aid, "name" to kid.kidName(), "groups" to listOf(obj("id" to g.str("id"), "name" to g.str("name"))),
                "kind" to "streak", "missed" to streak.size, "lessons" to past.size, "since" to streak.last().str("date"),
                "last_attended" to last?.str("date"), "reason" to "пропусков подряд: ${streak.size}",
                "report" to report?.let { obj("id" to it.str("id"), "created_at" to it.str("created_at"), "by_me" to (it.str("coach_id") == userId),
                    "coach_name" to userOf(it.str("coach_id"))?.personName()) },
                "handled" to table("attention_handled").lastOrNull { it.str("kind") == "quiet" && it.str("athlete_id") == aid }?.let { obj("at" to it.str("at"), "by" to it.str("by")) },
                "last_answer" to table("absence_reports").lastOrNull { it.str("athlete_id") == aid && it.str("status") == "approved" }?.let {
                    obj("id" to it.str("id"), "at" to it.str("reviewed_at"), "outcome" to it.str("outcome"), "outcome_title" to it.str("outcome_title"), "answer" to it.str("answer"))
                },
            )
        })
    }
    get("coach/absence-reports") {
        obj("items" to table("absence_reports").filter { it.str("coach_id") == userId }.sortedByDescending { it.str("created_at") })
    }
    post("coach/absence-reports") {
        val b = body()
        val kid = ownKid(b.str("athlete_id"))
        val note = b.str("note")
        reportOf(kid.str("id"))?.let { open ->
            val notes = open.objs("notes") + listOfNotNull(note?.let { obj("text" to it, "by_name" to user.personName(), "at" to stamp()) })
            update("absence_reports", open.str("id")!!, mapOf("notes" to JsonArray(notes)))
            return@post obj("id" to open.str("id"), "status" to "pending", "already" to true, "by_me" to (open.str("coach_id") == userId))
        }
        val r = insert("absence_reports", obj(
            "status" to "pending", "coach_id" to userId, "athlete_id" to kid.str("id"), "child_name" to kid.kidName(),
            "group_name" to kid.objs("groups").firstOrNull()?.str("name"), "groups" to kid.objs("groups"), "note" to note, "created_at" to stamp(), "by_me" to true,
        ))
        obj("id" to r.str("id"), "status" to "pending", "already" to false, "by_me" to true)
    }
    post("absence-reports/{id}/resolve") {
        if (!isStaff(user)) throw HttpError(403, "Нет доступа")
        val r = find("absence_reports", param("id"))
        if (r.str("status") != "pending") throw HttpError(409, "Обращение уже закрыто")
        val b = body()
        val done = update("absence_reports", r.str("id")!!, mapOf(
            "status" to JsonPrimitive("approved"), "outcome" to (b["outcome"] ?: JsonNull), "answer" to (b["note"] ?: JsonNull),
            "outcome_title" to (ABSENCE_OUTCOMES[b.str("outcome")]?.let { JsonPrimitive(it) } ?: JsonNull),
            "answered" to JsonPrimitive(true), "reviewed_at" to JsonPrimitive(stamp()), "reviewed_by_name" to JsonPrimitive(user.personName()),
        ))
        // «Будет ходить»: the child's row in «На обзвон» is handled (SectionsRoutes' attention lists).
        if (b.str("outcome") == "will_attend") insert("attention_handled", obj("kind" to "quiet", "athlete_id" to r.str("athlete_id"), "at" to done.str("reviewed_at"), "by" to user.personName()))
        // «Закрыть» closes the report without a word to the coach.
        if (b.str("outcome") != "closed") notifyUser(r.str("coach_id"), "absence", "Ответ по ученику", "${r.str("child_name")}: ${b.str("note") ?: "обращение закрыто"}")
        obj("ok" to true, "id" to done.str("id"), "status" to done.str("status"))
    }
}

// ── Photos and videos to a group ──

private fun PoolBackend.mediaRoutes() {
    post("media") {
        val b = body()
        val g = find("groups", b.str("group_id") ?: throw HttpError(400, "Нет группы"))
        if (!isStaff(user) && g.str("coach_id") != userId) throw HttpError(403, "Это не ваша группа")
        val ids = (b["file_ids"] as? JsonArray).orEmpty().map { it.text }
        if (ids.isEmpty()) throw HttpError(400, "Добавьте фото или видео")
        if (ids.size > 5) throw HttpError(400, "Больше 5 файлов в одно сообщение не помещается")
        val files = ids.map { id ->
            val f = rowsOf("files", "client_files").firstOrNull { it.str("id") == id } ?: throw HttpError(400, "Файл не найден — загрузите его ещё раз")
            obj("id" to id, "mime" to (f.str("mime") ?: "application/octet-stream"))
        }
        val athlete = b.str("athlete_id")?.let { ownKid(it) }
        if (athlete?.get("photo_consent") == JsonPrimitive(false)) throw HttpError(409, "Родители ${athlete.kidName()} против съёмки")
        val kids = if (athlete != null) listOf(athlete) else kidsIn(g.str("id")).filter { it["photo_consent"] != JsonPrimitive(false) }
        val until = poolToday().plusDays(14).toString()
        val post = insert("media", obj(
            "group_id" to g.str("id"), "group_name" to g.str("name"), "session_id" to b.str("session_id"), "athlete_id" to athlete?.str("id"),
            "author_id" to userId, "author_name" to user.personName(), "text" to b.str("text"), "files" to files,
            "created_at" to stamp(), "visible_until" to until, "personal" to (athlete != null),
        ))
        val parents = kids.mapNotNull { it.str("parent_id") }.distinct()
        parents.forEach { notifyUser(it, "media", "Фото и видео от тренера", "${g.str("name")}: ${files.size} файл(ов)") }
        obj("id" to post.str("id"), "recipients" to parents.size, "visible_until" to until)
    }
    delete("media/{id}") {
        val post = rowsOf("media", "client_media").firstOrNull { it.str("id") == param("id") } ?: throw HttpError(404, "Показ не найден")
        if (!isStaff(user) && post.str("author_id") != userId) throw HttpError(403, "Отозвать может тот, кто отправил")
        remove("media", param("id"))
        remove("client_media", param("id"))
        obj("ok" to true, "already_revoked" to false)
    }
}

// ── Coach chats: parents (the "chat" branches of kind "coach"), the administration, colleagues ──

private fun PoolBackend.coachBranchRows(athleteId: String?) = rowsOf("chat", "client_chat", "coach_chat")
    .filter { it.str("kind") == "coach" && it.str("athlete_id") == athleteId }.sortedBy { it.str("created_at") }

/** GET chat/branch for a coach: the branch of a pupil's parent (ClientRoutes hands the coach over here). */
internal fun PoolBackend.Call.coachBranch(): JsonObject {
    val kid = ownKid(query["athlete_id"])
    val b = backend
    b.coachBranchRows(kid.str("id")).filter { !it.flag("from_staff") && it.str("read_at") == null }.forEach { m ->
        listOf("chat", "client_chat", "coach_chat").firstOrNull { t -> b.table(t).any { it.str("id") == m.str("id") } }
            ?.let { b.update(it, m.str("id")!!, mapOf("read_at" to JsonPrimitive(stamp()))) }
    }
    return obj("items" to b.coachBranchRows(kid.str("id")), "cleared" to false)
}

/** POST chat/branch for a coach: an answer to the pupil's parent. */
internal fun PoolBackend.Call.coachBranchSend(): JsonObject {
    val body = body()
    val kid = ownKid(body.str("athlete_id"))
    val text = body.str("text")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "Напишите сообщение")
    backend.insert("chat", obj(
        "client_id" to kid.str("parent_id"), "kind" to "coach", "athlete_id" to kid.str("id"), "body" to text, "from_staff" to true,
        "author" to userId, "author_name" to user.personName(), "coach_id" to userId, "session_id" to body.str("session_id"), "created_at" to stamp(),
    ))
    backend.notifyUser(kid.str("parent_id"), "chat", "Ответ тренера", text, mapOf("athlete_id" to kid.str("id")!!))
    return obj("ok" to true)
}

/** A parent's message in the coach's own pupils' branches, with the table that keeps it. */
private fun PoolBackend.Call.parentMessage(id: String): Pair<JsonObject, String> {
    val m = backend.rowsOf("chat", "client_chat", "coach_chat").firstOrNull { it.str("id") == id && it.str("kind") == "coach" } ?: throw HttpError(404, "Сообщение не найдено")
    ownKid(m.str("athlete_id"))
    return m to listOf("chat", "client_chat", "coach_chat").first { t -> backend.table(t).any { it.str("id") == id } }
}

/** POST chat/{id}/ack for a coach: the parent's question is read and answered elsewhere. */
internal fun PoolBackend.Call.coachAck(id: String): JsonObject {
    val (_, where) = parentMessage(id)
    backend.update(where, id, mapOf("acked_at" to JsonPrimitive(stamp())))
    return obj("ok" to true)
}

/** POST chat/{id}/to-support for a coach (ContentRoutes hands the coach over here): the parent's question goes to the family's support thread. */
internal fun PoolBackend.Call.coachToSupport(id: String): JsonObject {
    val (m, where) = parentMessage(id)
    backend.update(where, id, mapOf("forwarded_at" to JsonPrimitive(stamp()), "forwarded_to" to JsonPrimitive("support")))
    backend.toSupport(m.str("client_id")!!, listOf(m))
    return obj("ok" to true, "message" to "Передано в поддержку")
}

private fun PoolBackend.chatRoutes() {
    get("chat/coach") {
        obj("items" to myKids(userId).map { (kid, g) ->
            val rows = coachBranchRows(kid.str("id"))
            val parent = userOf(kid.str("parent_id"))
            obj(
                "athlete_id" to kid.str("id"), "athlete_name" to kid.kidName(), "group_name" to g.str("name"), "client_id" to parent?.str("id"),
                "parent_name" to parent?.fullName(), "last_body" to rows.lastOrNull()?.str("body"), "last_at" to rows.lastOrNull()?.str("created_at"),
                "waiting" to rows.count { !it.flag("from_staff") && it.str("acked_at") == null && it.str("forwarded_at") == null &&
                    rows.none { r -> r.flag("from_staff") && r.str("created_at")!! > it.str("created_at")!! } },
            )
        }.sortedByDescending { it.str("last_at") ?: "" })
    }
    post("chat/{messageId}/forward") {
        val (m, where) = parentMessage(param("messageId"))
        update(where, m.str("id")!!, mapOf("forwarded_at" to JsonPrimitive(stamp()), "forwarded_to" to JsonPrimitive("admin")))
        insert("chat_messages", obj("client_id" to m.str("client_id"), "body" to m.str("body"), "from_staff" to false,
            "context" to "от тренера ${user.personName()}", "created_at" to stamp()))
        obj("ok" to true, "message" to "Передано администратору")
    }
    fun PoolBackend.Call.staffRows() = table("chat_staff_messages").filter { it.str("coach_id") == userId }.sortedBy { it.str("created_at") }
    get("chat/staff") {
        val all = staffRows()
        all.filter { it.flag("from_staff") && it.str("read_at") == null }.forEach { update("chat_staff_messages", it.str("id")!!, mapOf("read_at" to JsonPrimitive(stamp()))) }
        val mine = all.filter { !it.flag("from_staff") }
        obj("items" to staffRows().filter { !it.flag("hidden_coach") }, "cleared" to all.any { it.flag("hidden_coach") },
            "waiting" to mine.count { m -> all.none { it.flag("from_staff") && it.str("created_at")!! > m.str("created_at")!! } })
    }
    post("chat/staff") {
        val text = body().str("text")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "Напишите сообщение")
        insert("chat_staff_messages", obj("coach_id" to userId, "body" to text, "from_staff" to false, "author" to userId,
            "author_name" to user.personName(), "created_at" to stamp()))
        obj("ok" to true)
    }
    delete("chat/staff") {
        val shown = staffRows().filter { !it.flag("hidden_coach") }
        shown.forEach { update("chat_staff_messages", it.str("id")!!, mapOf("hidden_coach" to JsonPrimitive(true))) }
        obj("ok" to true, "hidden" to shown.size)
    }
    fun PoolBackend.Call.between(other: String) = table("coach_peer_messages").filter {
        (it.str("from_id") == userId && it.str("to_id") == other) || (it.str("from_id") == other && it.str("to_id") == userId)
    }.sortedBy { it.str("created_at") }
    fun PoolBackend.Call.peerRow(u: JsonObject): JsonObject {
        val talk = between(u.str("id")!!)
        return obj("coach_id" to u.str("id"), "name" to u.personName(), "can_write" to true, "last_body" to talk.lastOrNull()?.str("body"),
            "last_at" to talk.lastOrNull()?.str("created_at"), "last_mine" to (talk.lastOrNull()?.str("from_id") == userId),
            "unread" to talk.count { it.str("to_id") == userId && it.str("read_at") == null })
    }
    fun PoolBackend.Call.peer(id: String) = userOf(id)?.takeIf { it.roleList().contains("coach") && id != userId } ?: throw HttpError(404, "Тренер не найден")
    get("chat/peers") {
        val rows = table("users").filter { it.roleList().contains("coach") && it.str("id") != userId }.map { peerRow(it) }
        obj("items" to rows, "unread_total" to rows.sumOf { it.int("unread") ?: 0 })
    }
    get("chat/peer/{coachId}") {
        val other = peer(param("coachId"))
        val unread = between(other.str("id")!!).filter { it.str("to_id") == userId && it.str("read_at") == null }
        unread.forEach { update("coach_peer_messages", it.str("id")!!, mapOf("read_at" to JsonPrimitive(stamp()))) }
        obj("partner" to peerRow(other), "unread" to unread.size, "items" to between(other.str("id")!!).map {
            obj("id" to it.str("id"), "body" to it.str("body"), "mine" to (it.str("from_id") == userId), "created_at" to it.str("created_at"))
        })
    }
    post("chat/peer/{coachId}") {
        val other = peer(param("coachId"))
        val text = body().str("text")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "Напишите сообщение")
        insert("coach_peer_messages", obj("from_id" to userId, "to_id" to other.str("id"), "body" to text, "created_at" to stamp()))
        obj("ok" to true)
    }
}

// ── Questionnaire, personal link, calendars, personal trainings ──

private fun PoolBackend.profileRoutes() {
    fun profileOf(id: String) = table("pool_coach_profiles").firstOrNull { it.str("id") == id } ?: insert("pool_coach_profiles", obj("id" to id))
    fun pendingOf(id: String?) = table("pool_coach_requests").lastOrNull { it.str("user_id") == id && it.str("status") == "pending" }
    get("me/coach-profile") {
        val p = profileOf(userId!!)
        val pending = pendingOf(userId)
        val decided = table("pool_coach_requests").lastOrNull { it.str("user_id") == userId && it.str("status") != "pending" }
        obj(
            "profile" to p["profile"], "profile_updated_at" to p.str("profile_updated_at"),
            "pending" to pending?.let { obj("id" to it.str("id"), "data" to it["data"], "created_at" to it.str("created_at")) },
            "last_decision" to decided?.let { obj("status" to it.str("status"), "note" to it.str("note"), "decided_at" to it.str("decided_at")) },
            "draft" to (pending?.get("data") ?: p["profile"] ?: obj("full_name" to user.fullName())),
            "specializations" to obj("swim" to "Плавание", "kids" to "Дети до 7 лет", "sport" to "Спортивное плавание"),
            "personal" to (p["personal"] ?: obj()),
        )
    }
    post("me/coach-profile") {
        val data = body()["data"] as? JsonObject ?: throw HttpError(400, "Нет анкеты")
        if (data.str("full_name").orEmpty().trim().split(" ").filter { it.isNotBlank() }.size < 2) throw HttpError(400, "Укажите фамилию и имя")
        val pending = pendingOf(userId)
        if (pending != null) update("pool_coach_requests", pending.str("id")!!, mapOf("data" to data, "created_at" to JsonPrimitive(stamp())))
        else insert("pool_coach_requests", obj("user_id" to userId, "status" to "pending", "created_at" to stamp(), "data" to data))
        obj("ok" to true)
    }
    put("me/coach-profile/personal") {
        val b = body()
        val old = profileOf(userId!!)["personal"] as? JsonObject ?: obj()
        b.str("max_url")?.takeIf { it.isNotBlank() }?.let { if (!it.startsWith("https://max.ru/")) throw HttpError(400, "Ссылка на Max начинается с https://max.ru/") }
        var personal = old
        if (b.containsKey("max_url")) personal = personal.with("max_url" to b.str("max_url")?.takeIf { it.isNotBlank() })
        if (b.containsKey("url")) personal = personal.with("url" to b.str("url")?.takeIf { it.isNotBlank() })
        if (b.containsKey("enabled")) personal = personal.with("enabled" to b.flag("enabled"), "enabled_at" to stamp(),
            "enabled_by_name" to user.personName(), "enabled_by_self" to true)
        update("pool_coach_profiles", userId!!, mapOf("personal" to personal))
        obj("ok" to true, "personal" to personal)
    }
    fun PoolBackend.Call.calendar(): JsonObject = table("coach_calendars").firstOrNull { it.str("id") == userId } ?: insert("coach_calendars", obj("id" to userId))
    fun PoolBackend.Call.overview(): JsonObject {
        val c = calendar()
        return obj("link" to c.str("token")?.let { obj("url" to "${backend.baseUrl}calendar/$it.ics", "last_read_at" to c.str("last_read_at")) },
            "allow_over_busy" to c.flag("allow_over_busy"), "busy" to table("coach_busy").filter { it.str("coach_id") == userId })
    }
    get("me/calendar") { overview() }
    post("me/calendar/link") {
        update("coach_calendars", calendar().str("id")!!, mapOf("token" to JsonPrimitive(newId().take(12)), "last_read_at" to JsonNull))
        overview()
    }
    post("me/calendar/over-busy") {
        update("coach_calendars", calendar().str("id")!!, mapOf("allow_over_busy" to JsonPrimitive(body().flag("allow"))))
        overview()
    }
    post("me/calendar/busy") {
        val url = body().str("url")?.trim().orEmpty()
        if (!url.startsWith("https://") && !url.startsWith("webcal://")) throw HttpError(400, "Нужна ссылка на календарь: https://… или webcal://…")
        if (table("coach_busy").any { it.str("coach_id") == userId && it.str("url") == url }) throw HttpError(409, "Этот календарь уже подключён")
        insert("coach_busy", obj("coach_id" to userId, "url" to url, "title" to url.substringAfter("://").substringBefore('/'),
            "status" to "waiting", "events_count" to 0))
    }
    delete("me/calendar/busy/{id}") {
        val c = find("coach_busy", param("id"))
        if (c.str("coach_id") != userId) throw HttpError(404, "Не найдено")
        remove("coach_busy", param("id"))
        Unit
    }
    post("me/calendar/busy/{id}/sync") {
        val c = find("coach_busy", param("id"))
        if (c.str("coach_id") != userId) throw HttpError(404, "Не найдено")
        // Внешний календарь отсюда не достать: синхронизация отмечает попытку.
        update("coach_busy", c.str("id")!!, mapOf("status" to JsonPrimitive("ok"), "last_sync_at" to JsonPrimitive(stamp()), "last_error" to JsonNull))
    }
    /** A stored booking as the app reads it: its id is the ext_id, its date and times give starts_at and ends_at. */
    fun booking(b: JsonObject) = b.with("ext_id" to b.str("id"), "starts_at" to instant(b.str("date")!!, b.str("start")!!),
        "ends_at" to instant(b.str("date")!!, b.str("end")!!))
    fun PoolBackend.Call.personal(): JsonObject {
        val p = table("coach_personal").firstOrNull { it.str("id") == userId }
        val connected = p?.str("partner_key") != null
        // Записи из «Заботы» видны, пока она подключена; ручные — всегда.
        val mine = table("coach_personal_bookings").filter { it.str("coach_id") == userId && (connected || it.str("source") == "manual") }
            .map { booking(it) }.sortedBy { it.str("starts_at") }
        val now = stamp()
        val today = poolToday().toString()
        val requests = mine.filter { it.flag("needs_confirmation") && (it.str("confirm_due_at") ?: today) >= today }
        val held = mine.filter { !it.flag("needs_confirmation") && it.str("starts_at")!! < now }
        val ahead = mine.filter { !it.flag("needs_confirmation") && it.str("starts_at")!! >= now }
        return obj("enabled" to true, "connected" to connected, "zabota_calendar" to connected, "sync_every_min" to 2,
            "requests" to requests, "upcoming" to ahead, "past" to held.reversed(),
            "months" to (held + ahead).groupBy { it.str("date")!!.take(7) }.toSortedMap().map { (m, l) ->
                obj("month" to m, "held" to l.count { it in held }, "ahead" to l.count { it in ahead }, "people" to l.sumOf { it.int("people") ?: 1 })
            })
    }
    /** The fields of a manual booking from its form. */
    fun PoolBackend.Call.manual(): JsonObject {
        val b = body()
        val (date, start, end) = listOf("date", "start", "end").map { b.str(it) ?: throw HttpError(400, "Нужны дата, начало и конец") }
        if (b.str("client_name").isNullOrBlank()) throw HttpError(400, "Кто придёт?")
        if (clock(end) <= clock(start)) throw HttpError(400, "Конец раньше начала")
        return obj("date" to date, "start" to start, "end" to end, "client_name" to b.str("client_name")!!.trim(), "people" to (b.int("people") ?: 1),
            "phone" to b.str("phone"), "note" to b.str("note"))
    }
    fun PoolBackend.Call.ownBooking(id: String): JsonObject =
        table("coach_personal_bookings").firstOrNull { it.str("id") == id && it.str("coach_id") == userId } ?: throw HttpError(404, "Запись не найдена")
    post("me/personal/manual") {
        insert("coach_personal_bookings", manual().with("id" to "m-" + newId().take(8), "coach_id" to userId, "source" to "manual", "status" to "booked"))
        personal()
    }
    put("me/personal/manual/{id}") {
        if (ownBooking(param("id")).str("source") != "manual") throw HttpError(409, "Записи из «Заботы» меняют в «Заботе»")
        update("coach_personal_bookings", param("id"), manual())
        personal()
    }
    post("me/personal/{id}/confirm") {
        val b = ownBooking(param("id"))
        if (!b.flag("needs_confirmation")) throw HttpError(409, "Запись уже подтверждена")
        if ((b.str("confirm_due_at") ?: poolToday().toString()) < poolToday().toString()) throw HttpError(409, "Срок подтверждения прошёл")
        update("coach_personal_bookings", param("id"), mapOf("needs_confirmation" to JsonPrimitive(false), "status" to JsonPrimitive("confirmed"),
            "confirmed_at" to JsonPrimitive(stamp())))
        personal()
    }
    get("me/personal") { personal() }
    post("me/personal/partner") {
        val key = body().str("key")?.trim().orEmpty()
        if (key.length < 8) throw HttpError(400, "Ключ «Заботы» — не меньше 8 символов")
        table("coach_personal").removeAll { it.str("id") == userId }
        insert("coach_personal", obj("id" to userId, "partner_key" to key, "synced_at" to stamp()))
        personal()
    }
    delete("me/personal/partner") {
        table("coach_personal").removeAll { it.str("id") == userId }
        personal()
    }
    post("me/personal/sync") {
        val p = table("coach_personal").firstOrNull { it.str("id") == userId } ?: throw HttpError(409, "«Забота» не подключена")
        update("coach_personal", p.str("id")!!, mapOf("synced_at" to JsonPrimitive(stamp())))
        personal()
    }
}

// ── Pool lanes, event fees, signup requests, the shift ──

private fun PoolBackend.otherRoutes() {
    get("dashboard/pool-lanes") {
        val day = query["day"]?.takeIf { it.isNotBlank() } ?: poolToday().toString()
        val items = table("sessions").filter { it.str("date")!!.take(10) == day && it.str("status") != "canceled" }.map { s ->
            val coach = userOf(s.str("coach_id"))
            obj("session_id" to s.str("id"), "date" to day, "start_time" to clock(s.str("starts_at")!!), "end_time" to clock(s.str("ends_at")!!),
                "lane" to s["lane"], "span" to (s.int("span") ?: 1), "kind" to "group", "coach_mark" to coach?.str("last_name")?.take(1),
                "mine" to (s.str("coach_id") == userId), "group_name" to s.str("group_name"))
        }.sortedBy { it.str("start_time") }
        val marks = items.mapNotNull { i -> table("sessions").first { it.str("id") == i.str("session_id") }.str("coach_id") }.distinct()
            .mapNotNull { userOf(it) }.map { obj("mark" to it.str("last_name")!!.take(1), "name" to it.fullName()) }
        // Lane bookings of the day (not canceled), over the lanes they hold.
        val bookings = table("lane_days").filter { it.str("date") == day }.mapNotNull { d ->
            val b = table("lane_bookings").firstOrNull { it.str("id") == d.str("booking_id") && it.str("canceled_at") == null } ?: return@mapNotNull null
            val coach = userOf(b.str("coach_id") ?: b.str("created_by"))
            val kids = (b["group_ids"] as? JsonArray).orEmpty().flatMap { g -> kidsIn(g.text).mapNotNull { it.str("id") } } +
                (b["athlete_ids"] as? JsonArray).orEmpty().map { it.text }
            obj("booking_id" to b.str("id"), "day_id" to d.str("id"), "date" to day, "start_time" to d.str("start_time"), "end_time" to d.str("end_time"),
                "lanes" to d["lanes"], "discipline" to b.str("discipline"), "coach_mark" to coach?.str("last_name")?.take(1),
                "coach_name" to coach?.fullName(), "coach_last_name" to coach?.str("last_name"),
                "mine" to (b.str("created_by") == userId || b.str("coach_id") == userId), "title" to b.str("title"),
                "kids" to kids.distinct().size, "guests" to b.str("guests"))
        }.sortedBy { it.str("start_time") }
        obj("day" to day, "today" to poolToday().toString(), "horizon_to" to poolToday().plusDays(14).toString(), "lanes" to 4,
            "items" to items, "marks" to marks, "bookings" to bookings)
    }
    fun events() = rowsOf("events", "client_events", "coach_events").filter { (it["pay_modes"] as? JsonArray).orEmpty().any { m -> m.text == "coach" } }
    fun signups() = rowsOf("event_signups", "coach_event_signups")
    fun PoolBackend.Call.roster(e: JsonObject) = myKids(userId).mapNotNull { (kid, g) ->
        val s = signups().lastOrNull { it.str("event_id") == e.str("id") && it.str("athlete_id") == kid.str("id") } ?: return@mapNotNull null
        obj("athlete_id" to kid.str("id"), "athlete_name" to kid.kidName(), "group_id" to g.str("id"), "group_name" to g.str("name"), "signed" to true,
            "paid_at" to s.str("paid_at"), "paid_amount" to s.str("paid_amount"), "paid_change" to s.str("paid_change"),
            "mine" to (s.str("paid_by") == userId), "paid_by_role" to s.str("paid_by_role"), "paid_by_name" to s.str("paid_by_name"))
    }
    fun PoolBackend.Call.coachEvent(e: JsonObject): JsonObject {
        val paid = roster(e).filter { it.str("paid_at") != null && it.str("paid_by_role") == "coach" }
        return e.with("taken" to paid.size, "taken_sum" to paid.sumOf { it.str("paid_amount")?.toDoubleOrNull() ?: 0.0 }.toInt().toString())
    }
    fun PoolBackend.Call.signup(eventId: String, athleteId: String): JsonObject {
        ownKid(athleteId)
        return signups().lastOrNull { it.str("event_id") == eventId && it.str("athlete_id") == athleteId } ?: throw HttpError(404, "Ребёнок не записан")
    }
    fun changeSignup(id: String, fields: Map<String, Any?>) {
        val where = listOf("event_signups", "coach_event_signups").first { t -> table(t).any { it.str("id") == id } }
        update(where, id, fields.mapValues { it.value.toJson() })
    }
    get("events/coach/mine") {
        obj("items" to events().filter { e -> e["active"] != JsonPrimitive(false) && roster(e).isNotEmpty() }.map { coachEvent(it) }.sortedBy { it.str("starts_on") })
    }
    get("events/{id}/coach") {
        val e = events().firstOrNull { it.str("id") == param("id") } ?: throw HttpError(404, "Мероприятие не найдено")
        obj("event" to coachEvent(e), "items" to roster(e))
    }
    post("events/{id}/coach-paid/{athleteId}") {
        val e = events().firstOrNull { it.str("id") == param("id") } ?: throw HttpError(404, "Мероприятие не найдено")
        val s = signup(e.str("id")!!, param("athleteId"))
        if (s.str("paid_at") != null) return@post obj("ok" to true, "added" to false, "change" to 0)
        val amount = body().int("amount") ?: throw HttpError(400, "Сколько дали?")
        val price = e.str("price")?.toDoubleOrNull()?.toInt() ?: 0
        if (amount < price) throw HttpError(400, "Взнос — $price ₽, дали меньше")
        changeSignup(s.str("id")!!, mapOf("paid_at" to stamp(), "paid_amount" to "$price", "paid_change" to "${amount - price}",
            "paid_by" to userId, "paid_by_role" to "coach", "paid_by_name" to user.personName()))
        obj("ok" to true, "added" to true, "change" to amount - price)
    }
    delete("events/{id}/coach-paid/{athleteId}") {
        val s = signup(param("id"), param("athleteId"))
        if (s.str("paid_at") == null) throw HttpError(409, "Взнос и так не сдан")
        if (s.str("paid_by") != userId) throw HttpError(403, "Вернуть может тот, кто принял взнос")
        changeSignup(s.str("id")!!, mapOf("paid_at" to null, "paid_amount" to null, "paid_change" to null, "paid_by" to null, "paid_by_role" to null, "paid_by_name" to null))
        obj("ok" to true, "change_back" to (s.str("paid_change")?.toIntOrNull() ?: 0))
    }
    // Заявки тренера: ребёнок записывается в его группу после решения администратора. Они лежат в общих «requests»
    // (вид signup, source coach), где их видит администратор во «Входящих».
    get("requests/coach") {
        val mine = table("requests").filter { it.str("source") == "coach" && it.str("added_by_coach_id") == userId }.sortedByDescending { it.str("created_at") }
        obj("items" to mine, "counts" to obj("pending" to mine.count { it.str("status") == "pending" },
            "returned" to mine.count { it.str("status") == "returned" }, "approved" to mine.count { it.str("status") == "approved" },
            "rejected" to mine.count { it.str("status") == "rejected" }))
    }
    fun PoolBackend.Call.checkSignup(b: JsonObject) {
        if (digits(b.str("phone")).length != 10) throw HttpError(400, "Телефон родителя — 10 цифр")
        if (b.str("child_last_name").isNullOrBlank() || b.str("child_first_name").isNullOrBlank()) throw HttpError(400, "Фамилия и имя ребёнка")
        val g = find("groups", b.str("group_id") ?: throw HttpError(400, "Выберите группу"))
        if (g.str("coach_id") != userId) throw HttpError(403, "Записывать можно только в свою группу")
        if (b["consent_pd"] != JsonPrimitive(true)) throw HttpError(400, "Нужно согласие родителя на обработку данных")
    }
    /** The coach's form as a signup request of the inbox: the parent is the account of the phone, if there is one. */
    fun PoolBackend.Call.coachSignup(b: JsonObject): JsonObject {
        val phone = "+7" + digits(b.str("phone"))
        val year = b.int("birth_year") ?: b.str("birth_date")?.take(4)?.toIntOrNull()
        return b.with(
            "phone" to phone, "kind" to "signup", "source" to "coach", "added_by_coach_id" to userId, "added_by" to user.personName(),
            "author_id" to table("users").firstOrNull { digits(it.str("phone")) == digits(phone) }?.str("id"), "author_phone" to phone,
            "author_name" to b.str("parent_name"), "child_birth_year" to year, "child_birth_date" to b.str("birth_date"),
            "payload" to obj("last_name" to b.str("child_last_name")?.trim(), "first_name" to b.str("child_first_name")?.trim(),
                "middle_name" to b.str("child_middle_name"), "birth_year" to year, "parent_name" to b.str("parent_name"), "start_date" to b.str("start_date")),
        )
    }
    post("requests/coach") {
        val b = body()
        checkSignup(b)
        val twin = table("athletes").firstOrNull { it.str("last_name") == b.str("child_last_name")?.trim() && it.str("first_name") == b.str("child_first_name")?.trim() &&
            digits(userOf(it.str("parent_id"))?.str("phone")) == digits(b.str("phone")) }
        if (twin != null) throw HttpError(409, "Возможно, этот ребёнок уже есть: ${twin.kidName()}")
        insert("requests", coachSignup(b).with("status" to "pending", "created_at" to stamp()))
        obj("ok" to true)
    }
    post("requests/coach/{id}") {
        val r = find("requests", param("id"))
        if (r.str("added_by_coach_id") != userId) throw HttpError(404, "Не найдено")
        if (r.str("status") != "returned") throw HttpError(409, "Заявку уже смотрит администратор")
        val b = body()
        checkSignup(b)
        update("requests", r.str("id")!!, coachSignup(b).with("status" to "pending", "review_note" to null))
        obj("ok" to true)
    }
    get("requests/family-hint") {
        val phone = digits(query["phone"])
        val parent = table("users").firstOrNull { phone.length == 10 && digits(it.str("phone")) == phone }
        when {
            parent != null -> {
                val kids = table("athletes").filter { it.str("parent_id") == parent.str("id") }.map { it.kidName() }
                obj("kind" to "parent", "text" to "Этот номер уже у родителя: ${parent.fullName()}", "children" to kids)
            }
            else -> obj("kind" to "none")
        }
    }
    get("staff/shift") {
        val open = table("coach_shifts").lastOrNull { it.str("user_id") == userId && it.str("ended_at") == null }
        obj("on_shift" to (open != null), "started_at" to open?.str("started_at"))
    }
    post("staff/shift/start") {
        if (table("coach_shifts").any { it.str("user_id") == userId && it.str("ended_at") == null }) throw HttpError(409, "Смена уже идёт")
        insert("coach_shifts", obj("user_id" to userId, "started_at" to stamp()))
        obj("on_shift" to true)
    }
    post("staff/shift/end") {
        val open = table("coach_shifts").lastOrNull { it.str("user_id") == userId && it.str("ended_at") == null } ?: throw HttpError(409, "Смена не начата")
        update("coach_shifts", open.str("id")!!, mapOf("ended_at" to JsonPrimitive(stamp())))
        obj("on_shift" to false)
    }
}

internal fun PoolBackend.coachRoutes() {
    sessionRoutes()
    groupRoutes()
    substitutionRoutes()
    absenceRoutes()
    mediaRoutes()
    chatRoutes()
    profileRoutes()
    otherRoutes()
}
