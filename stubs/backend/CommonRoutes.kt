// Stand-in backend: routes of ui/common screens (notifications, pool info, site notice, guides, staff list, group chats, team room, lane booking, own support).
// Files (POST files, GET files/{id}) are served by SupportRoutes; the own support thread shares its "support_messages".
package ru.pelvovan.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64

/** The pool's zone: "today" and "started" are reckoned in it, as the app does. */
private val POOL_ZONE: ZoneId = ZoneId.of("Asia/Tomsk")
private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private val HHMM = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

private fun nowStamp(): String = STAMP.format(Instant.now())
private fun poolToday(): LocalDate = LocalDate.now(POOL_ZONE)

private fun JsonObject.roles(): List<String> = (this["roles"] as? JsonArray)?.map { it.text } ?: listOfNotNull(str("role"))
private fun JsonObject.fullName(): String = listOfNotNull(str("first_name"), str("last_name")).joinToString(" ")
private fun JsonObject.isStaff() = roles().any { it == "admin" || it == "owner" }
private fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.content?.toIntOrNull()
private fun b64(data: String) = Base64.getDecoder().decode(data)

/** Athletes of a group (by the group refs each athlete carries). */
private fun PoolBackend.groupKids(groupId: String) =
    table("athletes").filter { a -> a.list("groups").any { it.str("id") == groupId } }

private fun JsonObject.kidName() = listOfNotNull(str("first_name"), str("last_name")).joinToString(" ")

internal fun PoolBackend.commonRoutes() {
    notificationRoutes()
    siteRoutes()
    groupChatRoutes()
    teamRoutes()
    laneRoutes()
    ownSupportRoutes()
}

// ── Notifications feed and reviews ──

private fun PoolBackend.notificationRoutes() {
    fun PoolBackend.Call.mine() = table("notifications").filter { it.str("user_id") == userId }

    /** A notification as the app reads it: a review notice carries the review's current card. */
    fun notice(n: JsonObject): JsonObject {
        val reviewId = (n["data"] as? JsonObject)?.str("reviewId") ?: return n
        val review = table("reviews").firstOrNull { it.str("id") == reviewId } ?: return n
        return n.with("review" to review)
    }

    get("notifications") {
        val limit = query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE
        obj("items" to mine().sortedByDescending { it.str("created_at") }.take(limit).map(::notice))
    }
    post("notifications/read") {
        val now = nowStamp()
        mine().filter { it.str("read_at") == null }
            .forEach { update("notifications", it.str("id")!!, mapOf("read_at" to JsonPrimitive(now))) }
    }
    post("notifications/clear") {
        val all = body()["all"]?.jsonPrimitive?.boolean ?: false
        val gone = mine().filter { all || it.str("read_at") != null }.map { it.str("id") }.toSet()
        table("notifications").removeAll { it.str("id") in gone }
        obj("ok" to true, "removed" to gone.size)
    }
    delete("notifications/{id}") {
        val n = find("notifications", param("id"))
        if (n.str("user_id") != userId) throw HttpError(404, "Не найдено")
        remove("notifications", param("id"))
        Unit
    }

    /** A review is read and answered by its coach and by the administration. */
    fun PoolBackend.Call.review(id: String): JsonObject {
        val r = find("reviews", id)
        if (r.str("coach_id") != userId && !user.isStaff()) throw HttpError(403, "Это не ваш отзыв")
        return r
    }
    get("reviews/{id}") { review(param("id")) }
    post("reviews/{id}/reply") {
        val r = review(param("id"))
        val text = body().str("text")?.trim().orEmpty()
        if (text.isEmpty()) throw HttpError(400, "Напишите ответ")
        val answered = update("reviews", r.str("id")!!, mapOf(
            "replied" to JsonPrimitive(true), "reply" to JsonPrimitive(text),
            "replied_at" to JsonPrimitive(nowStamp()), "replied_by_name" to JsonPrimitive(user.fullName()),
            "state" to JsonPrimitive(if (r.str("state") == "escalated") "escalated" else "answered"),
        ))
        // Родитель получает ответ уведомлением.
        r.str("author_id")?.let { parent ->
            val next = (table("notifications").mapNotNull { it.str("id")?.toLongOrNull() }.maxOrNull() ?: 0) + 1
            table("notifications") += obj(
                "id" to next, "user_id" to parent, "category" to "review", "title" to "Ответ на ваш отзыв",
                "body" to text, "created_at" to nowStamp(),
            )
        }
        obj("ok" to true, "review" to answered)
    }
}

// ── Pool info, site notices, guides, staff ──

private fun PoolBackend.siteRoutes() {
    get("public/site", auth = false) {
        val site = table("site").firstOrNull() ?: obj()
        val coaches = table("users").filter { "coach" in it.roles() }
        obj(
            "groups" to table("groups").filter { it["active"]?.jsonPrimitive?.boolean != false }.map { g ->
                obj(
                    "name" to g.str("name"), "discipline" to g.str("discipline"), "capacity" to (g.int("capacity") ?: 0),
                    "enrolled" to groupKids(g.str("id")!!).size, "coach_name" to g.str("coach_name"),
                    "slots" to g.list("slots").map { s -> obj("weekday" to s.int("weekday"), "start_time" to s.str("start_time")) },
                )
            },
            "coaches" to coaches.map { c ->
                obj("name" to c.fullName(), "bio" to c.str("bio"), "groups" to table("groups").count { it.str("coach_id") == c.str("id") })
            },
            "plan" to site["plan"], "cert_months" to (site.int("cert_months") ?: 3),
        )
    }
    // Анонсы, которые администратор выпустил на сайт: их превью — в виде уведомления.
    get("public/pool", auth = false) {
        obj("announcements" to table("site_announcements")
            .filter { it.str("state") == "live" && it["on_site"]?.jsonPrimitive?.boolean != false }.mapNotNull { it["preview"] })
    }
    get("public/pool/media/{id}", auth = false) {
        val m = find("pool_media", param("id"))
        PoolBackend.Bytes(m.str("mime") ?: "image/png", b64(m.str("data").orEmpty()))
    }

    get("guides") { obj("items" to table("guides").filter { it["published"]?.jsonPrimitive?.boolean != false }) }
    get("guides/{id}/video") {
        find("guides", param("id"))
        val v = table("guide_videos").firstOrNull { it.str("id") == param("id") } ?: throw HttpError(404, "У инструкции нет видео")
        PoolBackend.Bytes(v.str("mime") ?: "video/mp4", b64(v.str("data").orEmpty()))
    }

    get("staff/members") {
        if (user.roles().all { it == "client" }) throw HttpError(403, "Недостаточно прав")
        obj("items" to table("users").filter { u -> u.roles().any { it != "client" } }.map { u ->
            obj(
                // «Фамилия Имя Отчество», as the staff card splits it.
                "id" to u.str("id"), "phone" to u.str("phone"),
                "name" to listOfNotNull(u.str("last_name"), u.str("first_name"), u.str("middle_name")).filter { it.isNotBlank() }.joinToString(" "),
                "current_role" to u.str("role"),
                "roles" to u.roles(), "groups" to table("groups").count { it.str("coach_id") == u.str("id") },
            )
        })
    }
}

// ── Group chats: the coach and the parents of a group ──

private fun PoolBackend.groupChatRoutes() {
    /** Who is in a group's chat: its coach, the administration and the parents of its kids. */
    fun PoolBackend.Call.chatGroup(groupId: String): JsonObject {
        val g = find("groups", groupId)
        val parent = groupKids(groupId).any { it.str("parent_id") == userId }
        if (g.str("coach_id") != userId && !user.isStaff() && !parent) throw HttpError(403, "Вы не в этой группе")
        return g
    }

    fun message(m: JsonObject, g: JsonObject, me: String?): JsonObject {
        val author = table("users").firstOrNull { it.str("id") == m.str("author_id") }
        val role = when {
            m.str("author_id") == g.str("coach_id") -> "coach"
            author?.isStaff() == true -> "staff"
            else -> "parent"
        }
        val kids = groupKids(g.str("id")!!).filter { it.str("parent_id") == m.str("author_id") }.map { it.str("first_name") }
        return obj(
            "id" to m.str("id"), "body" to m.str("body"), "author_id" to m.str("author_id"),
            "author_name" to author?.fullName().orEmpty(), "author_role" to role, "kids" to kids,
            "mine" to (m.str("author_id") == me), "created_at" to m.str("created_at"),
        )
    }

    get("group-chat") {
        val groups = table("groups").filter { g ->
            if (query["mine"] == "1") g.str("coach_id") == userId
            else g.str("coach_id") == userId || user.isStaff() || groupKids(g.str("id")!!).any { it.str("parent_id") == userId }
        }
        obj("items" to groups.map { g ->
            val id = g.str("id")!!
            val feed = table("group_chat").filter { it.str("group_id") == id }
            val last = feed.lastOrNull()
            val seen = table("group_chat_seen").firstOrNull { it.str("id") == "$userId/$id" }?.str("at").orEmpty()
            obj(
                "group_id" to id, "group_name" to g.str("name"), "coach_name" to g.str("coach_name"),
                "kids" to groupKids(id).map { it.str("first_name") },
                "last_body" to last?.str("body"), "last_at" to last?.str("created_at"),
                "last_author" to last?.let { m -> table("users").firstOrNull { it.str("id") == m.str("author_id") }?.fullName() },
                "unread" to feed.count { it.str("author_id") != userId && it.str("created_at")!! > seen },
            )
        })
    }
    get("group-chat/{groupId}") {
        val g = chatGroup(param("groupId"))
        val feed = table("group_chat").filter { it.str("group_id") == g.str("id") }
        val seenId = "$userId/${g.str("id")}"
        table("group_chat_seen").removeAll { it.str("id") == seenId }
        insert("group_chat_seen", obj("id" to seenId, "at" to nowStamp()))
        obj(
            "group" to obj("id" to g.str("id"), "name" to g.str("name"), "coach_name" to g.str("coach_name")),
            "items" to feed.map { message(it, g, userId) },
        )
    }
    post("group-chat/{groupId}") {
        val g = chatGroup(param("groupId"))
        val text = body().str("text")?.trim().orEmpty()
        if (text.isEmpty()) throw HttpError(400, "Пустое сообщение")
        // Родители детей группы (кроме автора) получают уведомление.
        groupKids(g.str("id")!!).mapNotNull { it.str("parent_id") }.distinct().filter { it != userId }.forEach { parent ->
            notifyUser(parent, "group_chat", "Чат группы «${g.str("name")}»", text, mapOf("group_id" to g.str("id")!!))
        }
        insert("group_chat", obj("group_id" to g.str("id"), "author_id" to userId, "body" to text, "created_at" to nowStamp()))
    }
    delete("group-chat/{groupId}/{messageId}") {
        chatGroup(param("groupId"))
        val m = find("group_chat", param("messageId"))
        if (m.str("group_id") != param("groupId")) throw HttpError(404, "Не найдено")
        if (m.str("author_id") != userId) throw HttpError(403, "Убрать можно только своё сообщение")
        remove("group_chat", m.str("id")!!)
        Unit
    }
}

// ── Team room: the staff chat ──

private fun PoolBackend.teamRoutes() {
    fun PoolBackend.Call.teamMember() {
        if (user.roles().none { it == "coach" || it == "admin" || it == "owner" }) throw HttpError(403, "Общий чат — только для сотрудников")
    }
    fun PoolBackend.Call.hidden() = table("team_hidden").filter { it.str("user_id") == userId }.map { it.str("message_id") }.toSet()

    get("chat/team") {
        teamMember()
        val hidden = hidden()
        val items = table("team_chat").filter { it.str("id") !in hidden }
        val seen = table("team_seen").firstOrNull { it.str("id") == userId }?.str("at").orEmpty()
        val unread = items.count { it.str("author_id") != userId && it.str("created_at")!! > seen }
        table("team_seen").removeAll { it.str("id") == userId }
        insert("team_seen", obj("id" to userId, "at" to nowStamp()))
        obj(
            "items" to items.map { m ->
                val author = table("users").firstOrNull { it.str("id") == m.str("author_id") }
                obj(
                    "id" to m.str("id"), "body" to m.str("body"), "mine" to (m.str("author_id") == userId),
                    "author_name" to author?.fullName(), "author_role" to author?.str("role"), "created_at" to m.str("created_at"),
                )
            },
            "unread" to unread, "cleared" to hidden.isNotEmpty(),
        )
    }
    post("chat/team") {
        teamMember()
        val text = body().str("text")?.trim().orEmpty()
        if (text.isEmpty()) throw HttpError(400, "Пустое сообщение")
        insert("team_chat", obj("author_id" to userId, "body" to text, "created_at" to nowStamp()))
        obj("ok" to true)
    }
    // Убирает ленту только у себя: у остальных она остаётся.
    delete("chat/team") {
        teamMember()
        val hidden = hidden()
        val now = table("team_chat").filter { it.str("id") !in hidden }
        now.forEach { insert("team_hidden", obj("user_id" to userId, "message_id" to it.str("id"))) }
        obj("ok" to true, "hidden" to now.size)
    }
}

// ── Lane booking ──

private fun PoolBackend.laneRoutes() {
    fun JsonObject.started(): Boolean {
        val date = LocalDate.parse(str("date"))
        val today = poolToday()
        return date < today || (date == today && LocalTime.parse(str("start_time")) <= LocalTime.now(POOL_ZONE))
    }
    fun lanesText(lanes: List<Int>) = if (lanes.size == 1) "дорожка ${lanes[0]}" else "дорожки ${lanes.joinToString(", ")}"
    fun days(bookingId: String) = table("lane_days").filter { it.str("booking_id") == bookingId }.sortedBy { it.str("date") + it.str("start_time") }
    fun marks(dayId: String) = table("lane_marks").filter { it.str("day_id") == dayId }
    fun dayLanes(d: JsonObject) = d["lanes"]!!.jsonArray.map { it.jsonPrimitive.int }

    /** Who is on the lanes: the kids of the booked groups and the kids picked one by one. */
    fun roster(b: JsonObject): List<Pair<JsonObject, String?>> {
        val groups = b["group_ids"]!!.jsonArray.map { it.text }
        val fromGroups = groups.flatMap { g -> groupKids(g).map { it to find("groups", g).str("name") } }
        val picked = b["athlete_ids"]!!.jsonArray.map { it.text }
            .filter { id -> fromGroups.none { it.first.str("id") == id } }
            .mapNotNull { id -> table("athletes").firstOrNull { it.str("id") == id } }
            .map { it to it.list("groups").firstOrNull()?.str("name") }
        return (fromGroups + picked).distinctBy { it.first.str("id") }
    }

    fun PoolBackend.Call.booking(b: JsonObject): JsonObject {
        val id = b.str("id")!!
        val ds = days(id)
        val ahead = ds.filter { !it.started() }
        val kids = b["athlete_ids"]!!.jsonArray.mapNotNull { a -> table("athletes").firstOrNull { it.str("id") == a.text } }
        val groups = b["group_ids"]!!.jsonArray.map { find("groups", it.text) }
        val slots = b.list("slots")
        val period = b.str("until").orEmpty().isNotBlank()
        val time = slots.joinToString(", ") { s -> "${s.str("start")}–${s.str("end")}" }
        val coach = b.str("coach_id")?.let { c -> table("users").firstOrNull { it.str("id") == c } }
        val all = ds.flatMap(::dayLanes).distinct().sorted()
        return obj(
            "id" to id, "title" to b.str("title"), "discipline" to b.str("discipline"),
            "lanes_count" to b.int("lanes_count"), "slots" to slots,
            "date_from" to b.str("date"), "date_to" to (b.str("until")?.ifBlank { null } ?: b.str("date")),
            "weekdays" to if (period) slots.mapNotNull { it.int("weekday") }.distinct() else null,
            "coach_id" to b.str("coach_id"), "coach_name" to coach?.fullName(),
            "guests" to b.str("guests"), "guests_count" to b.str("guests_count")?.toIntOrNull(),
            "created_by_name" to table("users").firstOrNull { it.str("id") == b.str("created_by") }?.fullName(),
            "canceled_at" to b.str("canceled_at"),
            "groups" to groups.map { obj("id" to it.str("id"), "name" to it.str("name")) },
            "athletes" to kids.map { obj("id" to it.str("id"), "name" to it.kidName(), "picked" to true) },
            "kids" to kids.map { obj("id" to it.str("id"), "name" to it.kidName(), "picked" to true) },
            "kids_text" to (groups.map { it.str("name") } + kids.map { it.kidName() }).joinToString(", "),
            "lanes_text" to if (all.isEmpty()) "" else lanesText(all),
            "when_text" to (if (period) "${b.str("date")} — ${b.str("until")}, $time" else "${b.str("date")}, $time"),
            "next_date" to ahead.firstOrNull()?.str("date"), "days_left" to ahead.size, "days_ahead" to ahead.size,
            "can_edit" to (b.str("created_by") == userId || user.isStaff()),
            "days" to ds.map { d ->
                val m = marks(d.str("id")!!)
                obj(
                    "id" to d.str("id"), "date" to d.str("date"), "start_time" to d.str("start_time"), "end_time" to d.str("end_time"),
                    "lanes" to dayLanes(d), "lanes_text" to lanesText(dayLanes(d)), "started" to d.started(),
                    "marked" to m.size, "came" to m.count { it.str("status") == "attended" },
                )
            },
        )
    }

    fun PoolBackend.Call.laneStaff() {
        if (user.roles().none { it == "coach" || it == "admin" || it == "owner" }) throw HttpError(403, "Недостаточно прав")
    }

    get("lane-bookings/options") {
        laneStaff()
        val site = table("site").firstOrNull() ?: obj()
        val groups = table("groups").filter { user.isStaff() || it.str("coach_id") == userId }
        obj(
            "lanes" to (site.int("lanes") ?: 4),
            "disciplines" to (site["disciplines"] ?: JsonArray(emptyList())),
            "groups" to groups.map { g ->
                obj("id" to g.str("id"), "name" to g.str("name"),
                    "members" to groupKids(g.str("id")!!).map { obj("id" to it.str("id"), "name" to it.kidName()) })
            },
            "coaches" to table("users").filter { "coach" in it.roles() }.map { obj("id" to it.str("id"), "name" to it.fullName()) },
            "me" to userId,
        )
    }
    get("lane-bookings") {
        laneStaff()
        obj("items" to table("lane_bookings").sortedBy { it.str("date") }.map { booking(it) })
    }
    post("lane-bookings") {
        laneStaff()
        val b = body()
        val title = b.str("title")?.trim().orEmpty()
        if (title.isEmpty()) throw HttpError(400, "Напишите название")
        val from = runCatching { LocalDate.parse(b.str("date")) }.getOrNull() ?: throw HttpError(400, "Неверная дата")
        val until = b.str("until")?.takeIf { it.isNotBlank() }?.let { LocalDate.parse(it) }
        if (from < poolToday()) throw HttpError(400, "Дата уже прошла")
        if (until != null && until < from) throw HttpError(400, "Конец раньше начала")
        val slots = b.list("slots")
        if (slots.isEmpty()) throw HttpError(400, "Укажите время")
        for (s in slots) {
            if (!HHMM.matches(s.str("start").orEmpty()) || !HHMM.matches(s.str("end").orEmpty())) throw HttpError(400, "Время — в виде ЧЧ:ММ")
            if (s.str("end")!! <= s.str("start")!!) throw HttpError(400, "Время «до» должно быть позже «с»")
        }
        val dates = if (until == null) listOf(from to slots.first())
        else generateSequence(from) { it.plusDays(1) }.takeWhile { it <= until }
            .flatMap { d -> slots.filter { it.int("weekday") == d.dayOfWeek.value }.map { d to it } }.toList()
        if (dates.isEmpty()) throw HttpError(400, "В эти даты нет выбранных дней недели")
        val count = b.int("lanes_count") ?: 1
        val lanes = (table("site").firstOrNull()?.int("lanes")) ?: 4
        // Дорожки каждого дня — первые свободные от других броней в это время.
        val taken = dates.map { (d, s) ->
            val busy = table("lane_days").filter { o ->
                o.str("date") == d.toString() && o.str("start_time")!! < s.str("end")!! && s.str("start")!! < o.str("end_time")!! &&
                    find("lane_bookings", o.str("booking_id")!!).str("canceled_at") == null
            }.flatMap(::dayLanes).toSet()
            val free = (1..lanes).filter { it !in busy }
            if (free.size < count) throw HttpError(409, "На ${d} ${s.str("start")}–${s.str("end")} свободно дорожек: ${free.size}")
            Triple(d, s, free.take(count))
        }
        val saved = insert("lane_bookings", obj(
            "title" to title, "discipline" to b.str("discipline"), "lanes_count" to count, "date" to from.toString(),
            "until" to (until?.toString() ?: ""), "slots" to b["slots"], "coach_id" to b.str("coach_id")?.ifBlank { null },
            "group_ids" to b["group_ids"], "athlete_ids" to b["athlete_ids"], "guests" to b.str("guests"),
            "guests_count" to b.str("guests_count"), "created_by" to userId,
        ))
        taken.forEach { (d, s, l) ->
            insert("lane_days", obj("booking_id" to saved.str("id"), "date" to d.toString(),
                "start_time" to s.str("start"), "end_time" to s.str("end"), "lanes" to l))
        }
        obj("booking_id" to saved.str("id"))
    }
    get("lane-bookings/{id}") {
        laneStaff()
        booking(find("lane_bookings", param("id")))
    }
    get("lane-bookings/days/{dayId}") {
        laneStaff()
        val d = find("lane_days", param("dayId"))
        val b = find("lane_bookings", d.str("booking_id")!!)
        val m = marks(d.str("id")!!)
        obj(
            "booking" to booking(b),
            "day" to obj("id" to d.str("id"), "date" to d.str("date"), "start_time" to d.str("start_time"),
                "end_time" to d.str("end_time"), "lanes_text" to lanesText(dayLanes(d)), "started" to d.started()),
            "roster" to roster(b).map { (a, group) ->
                obj("athlete_id" to a.str("id"), "name" to a.kidName(), "group_name" to group,
                    "status" to m.firstOrNull { it.str("athlete_id") == a.str("id") }?.str("status"))
            },
            "can_mark" to (d.started() && b.str("canceled_at") == null && (user.isStaff() || b.str("coach_id") == userId || b.str("created_by") == userId)),
        )
    }
    post("lane-bookings/days/{dayId}/mark") {
        laneStaff()
        val d = find("lane_days", param("dayId"))
        val b = find("lane_bookings", d.str("booking_id")!!)
        if (!d.started()) throw HttpError(400, "День ещё не начался")
        val body = body()
        val athlete = body.str("athlete_id")
        if (roster(b).none { it.first.str("id") == athlete }) throw HttpError(400, "Этого ребёнка нет в составе дня")
        val id = "${d.str("id")}/$athlete"
        table("lane_marks").removeAll { it.str("id") == id }
        val status = body.str("status")
        if (status != "none") insert("lane_marks", obj("id" to id, "day_id" to d.str("id"), "athlete_id" to athlete, "status" to status))
    }
    post("lane-bookings/{id}/cancel") {
        laneStaff()
        val b = find("lane_bookings", param("id"))
        if (b.str("created_by") != userId && !user.isStaff()) throw HttpError(403, "Отменить может тот, кто бронировал")
        if (b.str("canceled_at") != null) throw HttpError(400, "Бронь уже отменена")
        val dayId = body().str("day_id")
        val gone = if (dayId != null) {
            val d = days(b.str("id")!!).firstOrNull { it.str("id") == dayId } ?: throw HttpError(404, "Не найдено")
            if (d.started()) throw HttpError(400, "Этот день уже начался")
            listOf(d)
        } else days(b.str("id")!!).filter { !it.started() }
        table("lane_days").removeAll { d -> gone.any { it.str("id") == d.str("id") } }
        if (dayId == null || days(b.str("id")!!).isEmpty()) {
            update("lane_bookings", b.str("id")!!, mapOf("canceled_at" to JsonPrimitive(nowStamp()), "cancel_reason" to (body()["reason"] ?: JsonPrimitive(""))))
        }
        obj("ok" to true, "days" to gone.size)
    }
}

// ── Own thread with tech support ──

private fun PoolBackend.ownSupportRoutes() {
    get("chat/support") {
        val mine = table("support_messages").filter { it.str("client_id") == userId }
        val unread = mine.count { it["from_staff"]?.jsonPrimitive?.boolean == true && it.str("read_at") == null }
        val now = nowStamp()
        mine.filter { it["from_staff"]?.jsonPrimitive?.boolean == true && it.str("read_at") == null }
            .forEach { update("support_messages", it.str("id")!!, mapOf("read_at" to JsonPrimitive(now))) }
        val status = table("support_status").firstOrNull { it.str("id") == userId }
        obj(
            "items" to table("support_messages").filter { it.str("client_id") == userId },
            "unread" to unread, "status" to status?.str("status"),
            "status_words" to status?.str("status_words"), "status_at" to status?.str("status_at"),
        )
    }
    post("chat/support") {
        val b = body()
        val text = b.str("text")?.trim().orEmpty()
        val files = listOfNotNull(b.str("attachment_id")) + (b["attachment_ids"] as? JsonArray)?.map { it.text }.orEmpty()
        if (text.isEmpty() && files.isEmpty()) throw HttpError(400, "Пустое сообщение")
        files.forEach { id ->
            if (table("files").none { it.str("id") == id && it.str("user") == userId }) throw HttpError(400, "Файл не найден — приложите заново")
        }
        // Одно вложение — в само сообщение, остальные — отдельными сообщениями следом.
        val bodies = listOf(text to files.firstOrNull()) + files.drop(1).map { "" to it }
        bodies.forEach { (body, file) ->
            insert("support_messages", obj(
                "client_id" to userId, "body" to body, "from_staff" to false, "attachment_id" to file,
                "author_name" to user.fullName(), "created_at" to nowStamp(),
            ))
        }
        obj("ok" to true)
    }
}
