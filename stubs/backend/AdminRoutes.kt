// Stand-in backend: routes of admin and owner: clients, athlete card, new client, subscriptions, groups, inbox.
package ru.pelvovan.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.time.LocalDate

private fun now(): String = LocalDate.now().toString()

private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
private fun JsonObject.objs(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()
private fun JsonObject.strs(key: String): List<String> = (this[key] as? JsonArray)?.map { it.text }.orEmpty()

/** «Фамилия Имя» of a user or an athlete record. */
private fun JsonObject.fullName(): String =
    listOfNotNull(str("last_name"), str("first_name"), str("middle_name")).filter { it.isNotBlank() }.joinToString(" ")

private fun PoolBackend.userOrNull(id: String?) = table("users").firstOrNull { it.str("id") == id }

private fun PoolBackend.isClient(u: JsonObject) = "client" in u.strs("roles") || u.str("role") == "client"

/** Athletes still in the club (not archived). */
private fun PoolBackend.activeAthletes() = table("athletes").filter { it.str("archived_at") == null }

private fun PoolBackend.membersOf(groupId: String) =
    activeAthletes().filter { a -> a.objs("groups").any { it.str("id") == groupId } }

/** Keeps each group's "enrolled" equal to its members. */
private fun PoolBackend.recount() {
    for (g in table("groups").toList()) update("groups", g.str("id")!!, mapOf("enrolled" to JsonPrimitive(membersOf(g.str("id")!!).size)))
}

/** Other users of the same family (linked with «Одна семья с…»). */
private fun PoolBackend.familyOf(user: JsonObject): List<JsonObject> {
    val family = user.str("family_id") ?: return emptyList()
    return table("users").filter { it.str("family_id") == family && it.str("id") != user.str("id") }
}

private fun JsonObject.member() = obj("id" to str("id"), "name" to fullName(), "phone" to str("phone"))

/** Latest end of the athlete's subscriptions that are not canceled, or of a paid month. */
private fun PoolBackend.paidUntil(athleteId: String): String? =
    (table("subscriptions").filter { it.str("athlete_id") == athleteId && it.str("status") != "canceled" }.mapNotNull { it.str("valid_to") } +
        table("payments").filter { it.str("athlete_id") == athleteId }.mapNotNull { it.str("month")?.let { m -> monthEnd(m.take(7) + "-01", 1) } } +
        listOfNotNull(find("athletes", athleteId).str("paid_until"))).maxOrNull()

private fun PoolBackend.clientAthlete(a: JsonObject): JsonObject {
    val g = a.objs("groups").firstOrNull()
    return obj(
        "id" to a.str("id"), "name" to a.fullName(), "birth_year" to a.int("birth_year"), "account_no" to a.int("account_no"),
        "group_name" to g?.str("name"), "coach_name" to g?.str("coach_name"), "sub_valid_to" to paidUntil(a.str("id")!!),
        "cert_valid_to" to a.str("cert_valid_to"), "cert_required" to a.bool("cert_required"), "cleared" to a.bool("cleared"),
    )
}

private fun PoolBackend.clientRow(u: JsonObject) = obj(
    "id" to u.str("id"), "phone" to u.str("phone"), "first_name" to u.str("first_name"), "last_name" to u.str("last_name"),
    "athletes" to activeAthletes().filter { it.str("parent_id") == u.str("id") }.map { clientAthlete(it) },
    "family" to familyOf(u).map { it.member() },
)

/** The search of «Клиенты»: parent's name or phone, child's name or number. */
private fun PoolBackend.clientMatches(u: JsonObject, q: String): Boolean {
    val number = q.filter { it.isDigit() }
    val kids = activeAthletes().filter { it.str("parent_id") == u.str("id") }
    return u.fullName().contains(q, ignoreCase = true) ||
        (number.length >= 3 && digits(u.str("phone")).contains(number)) ||
        kids.any { it.fullName().contains(q, ignoreCase = true) || (number.isNotEmpty() && it.int("account_no")?.toString() == number) }
}

private fun PoolBackend.athleteCard(a: JsonObject): JsonObject {
    val parent = userOrNull(a.str("parent_id"))
    val groups = a.objs("groups").map { g -> g.with("coach_short" to null, "started_on" to null) }
    return obj(
        "athlete" to obj(
            "id" to a.str("id"), "name" to a.fullName(), "account_no" to a.int("account_no"), "birth_year" to a.int("birth_year"),
            "contact_phone" to parent?.str("phone"), "contact_name" to parent?.fullName(),
            "cert_required" to a.bool("cert_required"), "cleared" to a.bool("cleared"), "photo_consent" to a.bool("photo_consent"),
            "archived_at" to a.str("archived_at"), "archived_group_name" to a.str("archived_group_name"),
        ),
        "groups" to groups,
        "subscriptions" to table("subscriptions").filter { it.str("athlete_id") == a.str("id") },
        "certificates" to table("certificates").filter { it.str("athlete_id") == a.str("id") },
        "parent" to parent?.member(),
        "family" to (parent?.let { familyOf(it).map { u -> u.member() } } ?: emptyList()),
    )
}

/** Twin candidates: the same surname, name and birth year. */
private fun PoolBackend.twinsOf(last: String, first: String, year: Int?, except: String? = null) =
    activeAthletes().filter {
        it.str("id") != except && it.str("last_name").equals(last, true) && it.str("first_name").equals(first, true) &&
            it.int("birth_year") == year
    }

private fun PoolBackend.twinCandidate(a: JsonObject, strength: String): JsonObject {
    val parent = userOrNull(a.str("parent_id"))
    return obj(
        "athlete_id" to a.str("id"), "fio" to a.fullName(), "name" to a.fullName(), "birth_year" to (a.int("birth_year") ?: 0),
        "birth_date" to a.str("birth_date"), "phone" to parent?.str("phone"), "parent_name" to parent?.fullName(),
        "parent_phone" to parent?.str("phone"), "owner_id" to parent?.str("id"),
        "groups" to a.objs("groups").joinToString(", ") { it.str("name").orEmpty() }.ifBlank { null }, "strength" to strength,
    )
}

private fun csv(rows: List<List<Any?>>): PoolBackend.Bytes =
    PoolBackend.Bytes("text/csv; charset=utf-8", rows.joinToString("\n") { r -> r.joinToString(";") { it?.toString().orEmpty() } }.encodeToByteArray())

/** The club's plan: its price and, if set, the prices for the second, third … child of a family. */
private fun PoolBackend.plan(): JsonObject? = (table("plans") + table("sec_plans")).firstOrNull { it.bool("active") != false }

/** A month's price for the athlete (by the child's place in the family) and the lessons of a month. */
private fun PoolBackend.priceFor(a: JsonObject): Triple<Int, Int, Int> {
    val group = a.objs("groups").firstOrNull()?.let { g -> table("groups").firstOrNull { it.str("id") == g.str("id") } }
    val lessons = group?.int("lessons_per_month") ?: plan()?.int("lessons") ?: 8
    // Older siblings in groups come first: the second child of a family pays the second price.
    val familyIndex = activeAthletes().count {
        it.str("parent_id") == a.str("parent_id") && it.objs("groups").isNotEmpty() && (it.int("birth_year") ?: 0) < (a.int("birth_year") ?: 0)
    }
    val prices = plan()?.let { p -> (p["family_prices"] as? JsonArray)?.map { it.text.toDouble().toInt() } ?: listOf(p.str("price")!!.toDouble().toInt()) }
    val price = prices?.let { it[familyIndex.coerceAtMost(it.size - 1)] } ?: 0
    return Triple(price, familyIndex, lessons)
}

private fun monthEnd(from: String, months: Int): String = LocalDate.parse(from).plusMonths(months.toLong()).minusDays(1).toString()

private fun PoolBackend.groupRecord(g: JsonObject): JsonObject = g.with("enrolled" to membersOf(g.str("id")!!).size)

private fun PoolBackend.cardGroup(g: JsonObject) =
    obj("id" to g.str("id"), "name" to g.str("name"), "discipline" to g.str("discipline"), "coach_name" to g.str("coach_name"))

/** Dates of the coming four weeks that fall on the ISO weekday. */
private fun comingDays(weekday: Int) = (0L until 28L).map { LocalDate.now().plusDays(it) }.filter { it.dayOfWeek.value == weekday }

private fun PoolBackend.addSessions(group: JsonObject, slot: JsonObject): Int {
    val start = slot.str("start_time")!!
    val end = java.time.LocalTime.parse(start).plusMinutes((slot.int("duration_min") ?: 45).toLong()).toString()
    val days = comingDays(slot.int("weekday")!!)
    for (d in days) insert(
        "sessions",
        obj(
            "date" to d.toString(), "starts_at" to start, "ends_at" to end, "lane" to slot.int("lane"), "capacity" to group.int("capacity"),
            "status" to "planned", "group_id" to group.str("id"), "group_name" to group.str("name"), "coach_name" to group.str("coach_name"),
            "coach_id" to group.str("coach_id"), "discipline" to group.str("discipline"), "slot_id" to slot.str("id"),
        ),
    )
    return days.size
}

/** A taken lane (same day, time and lane in another slot) gives way to the nearest free one. */
private fun PoolBackend.freeLane(weekday: Int, time: String, lane: Int?, except: String?): Int? {
    if (lane == null) return null
    val taken = table("groups").flatMap { it.objs("slots") }
        .filter { it.str("id") != except && it.int("weekday") == weekday && it.str("start_time") == time }.mapNotNull { it.int("lane") }.toSet()
    return (listOf(lane) + (1..8).sortedBy { kotlin.math.abs(it - lane) }).firstOrNull { it !in taken } ?: lane
}

private fun PoolBackend.groupOfSlot(slotId: String) =
    table("groups").firstOrNull { g -> g.objs("slots").any { it.str("id") == slotId } } ?: throw HttpError(404, "Тренировка не найдена")

private fun PoolBackend.requestRow(r: JsonObject): JsonObject {
    val a = r.str("athlete_id")?.let { id -> table("athletes").firstOrNull { it.str("id") == id } }
    val g = r.str("group_id")?.let { id -> table("groups").firstOrNull { it.str("id") == id } }
    return r.with(
        "athlete_name" to (a?.fullName() ?: r.str("athlete_name")), "group_name" to (g?.str("name") ?: r.str("group_name")),
        "group_enrolled" to g?.let { membersOf(it.str("id")!!).size }, "group_capacity" to g?.int("capacity"),
        // Запись, перевод и возвращение родитель (или тренер) может исправить и отправить снова.
        "returnable" to (r.str("kind") in setOf("signup", "transfer", "rejoin")),
    )
}

private fun PoolBackend.certRow(c: JsonObject): JsonObject {
    val a = table("athletes").firstOrNull { it.str("id") == c.str("athlete_id") }
    return c.with(
        "athlete_name" to a?.fullName(), "group_name" to a?.objs("groups")?.firstOrNull()?.str("name"),
        "contact_phone" to userOrNull(a?.str("parent_id"))?.str("phone"),
    )
}

private fun PoolBackend.decided(r: JsonObject, status: String, note: String?, by: JsonObject) = update(
    "requests", r.str("id")!!,
    mapOf("status" to JsonPrimitive(status), "review_note" to (note?.let { JsonPrimitive(it) } ?: JsonNull),
        "reviewed_at" to JsonPrimitive(now()), "reviewed_by_name" to JsonPrimitive(by.fullName())),
)

private fun PoolBackend.pendingRequest(id: String) =
    find("requests", id).also { if (it.str("status") != "pending") throw HttpError(409, "Заявка уже решена") }

/** Months of the school year (from September) up to the current one, as "yyyy-MM". */
private fun schoolMonths(): List<String> {
    val today = LocalDate.now()
    val start = LocalDate.of(if (today.monthValue >= 9) today.year else today.year - 1, 9, 1)
    return generateSequence(start) { it.plusMonths(1) }.takeWhile { !it.isAfter(today) }.map { it.toString().take(7) }.toList()
}

/** The parent of a signup: its author, or for a coach's signup the account of the parent's phone (a new one if none). */
private fun PoolBackend.signupParent(r: JsonObject): String = r.str("author_id")
    ?: (table("users").firstOrNull { digits(it.str("phone")) == digits(r.str("author_phone")) } ?: insert(
        "users",
        obj(
            "phone" to r.str("author_phone"), "password" to (100000..999999).random().toString(), "last_name" to r.str("author_name")?.substringBefore(' '),
            "first_name" to r.str("author_name")?.substringAfter(' ', ""), "role" to "client", "roles" to listOf("client"), "password_is_default" to true,
        ),
    )).str("id")!!

/** A new athlete from a signup (or a staff form), enrolled in the group if it has a place. */
private fun PoolBackend.newAthlete(parentId: String, last: String, first: String, year: Int?, groupId: String?): JsonObject {
    val group = groupId?.let { find("groups", it) }
    val number = (table("athletes").mapNotNull { it.int("account_no") }.maxOrNull() ?: 100) + 1
    val a = insert(
        "athletes",
        obj(
            "parent_id" to parentId, "first_name" to first, "last_name" to last, "birth_year" to year, "account_no" to number,
            "groups" to listOfNotNull(group?.let { cardGroup(it) }), "cert_required" to true, "manual" to true,
        ),
    )
    recount()
    return a
}

/** The sessions of the child's groups in a sick leave's days (absent_from to absent_to, or that one day). */
internal fun PoolBackend.sickSessions(c: JsonObject): List<JsonObject> {
    val groups = find("athletes", c.str("athlete_id")!!).objs("groups").map { it.str("id") }
    val days = c.str("absent_from")!!..(c.str("absent_to") ?: c.str("absent_from"))!!
    return table("sessions").filter { s -> s.str("group_id") in groups && s.str("date")!! in days }
}

internal fun PoolBackend.adminRoutes() {
    // ── клиенты ──────────────────────────────────────────────────────────
    get("staff/clients") {
        val q = query["q"]?.trim().orEmpty()
        val rows = table("users").filter { isClient(it) && (q.isEmpty() || clientMatches(it, q)) }
        obj("items" to rows.map { clientRow(it) })
    }
    get("staff/clients/export") {
        val rows = table("users").filter { isClient(it) }.flatMap { u ->
            activeAthletes().filter { it.str("parent_id") == u.str("id") }.map { a ->
                listOf(a.fullName(), a.int("birth_year"), a.objs("groups").firstOrNull()?.str("name"), u.fullName(), u.str("phone"))
            }
        }
        csv(listOf(listOf("Ребёнок", "Год", "Группа", "Родитель", "Телефон")) + rows)
    }
    get("staff/clients/twins") {
        val different = table("twins_different").map { setOf(it.str("athlete_a"), it.str("athlete_b")) }.toSet()
        val kids = activeAthletes()
        val pairs = kids.flatMapIndexed { i, a ->
            kids.drop(i + 1).filter { b ->
                b.str("last_name").equals(a.str("last_name"), true) && b.str("first_name").equals(a.str("first_name"), true) &&
                    b.int("birth_year") == a.int("birth_year") && setOf(a.str("id"), b.str("id")) !in different
            }.map { b ->
                val strength = if (a.str("birth_date") != null && a.str("birth_date") == b.str("birth_date")) "strong" else "weak"
                obj("a" to twinCandidate(a, strength), "b" to twinCandidate(b, strength), "strength" to strength)
            }
        }
        obj("items" to pairs)
    }
    post("staff/clients/twins/different") {
        val b = body()
        if (b.str("athlete_a") == b.str("athlete_b")) throw HttpError(400, "Это один и тот же ребёнок")
        insert("twins_different", obj("athlete_a" to b.str("athlete_a"), "athlete_b" to b.str("athlete_b"), "by" to userId))
    }
    get("staff/clients/twin-check") {
        val twins = twinsOf(query["last_name"].orEmpty(), query["first_name"].orEmpty(), query["birth_year"]?.toIntOrNull())
        obj("twins" to twins.map { twinCandidate(it, "weak") })
    }
    post("staff/clients") {
        val b = body()
        if (b.bool("consent_pd") != true) throw HttpError(400, "Нужно согласие родителя на обработку персональных данных")
        val last = b.str("last_name").orEmpty()
        val first = b.str("first_name").orEmpty()
        val year = b.int("birth_year")
        val twins = twinsOf(last, first, year)
        if (b.str("twin") == null && twins.isNotEmpty()) {
            throw HttpError(409, "Возможный дубль: $last $first, $year г. р. уже есть в клубе")
        }
        val phone = b.str("phone").orEmpty()
        val known = table("users").firstOrNull { digits(it.str("phone")) == digits(phone) }
        // A new family gets a one-time password; a known phone keeps its own.
        val password = if (known == null) (100000..999999).random().toString() else null
        val parent = known ?: insert(
            "users",
            obj(
                "phone" to phone, "password" to password, "first_name" to b.str("parent_first_name"), "last_name" to b.str("parent_last_name"),
                "role" to "client", "roles" to listOf("client"), "password_is_default" to true,
            ),
        )
        val same = activeAthletes().firstOrNull { it.str("parent_id") == parent.str("id") && it in twins }
        val athlete = same ?: newAthlete(parent.str("id")!!, last, first, year, b.str("group_id")).let { a ->
            b.str("comment")?.let { update("athletes", a.str("id")!!, mapOf("comment" to JsonPrimitive(it))) } ?: a
        }
        obj(
            "user_id" to parent.str("id"), "athlete_id" to athlete.str("id"), "parent_created" to (password != null),
            "athlete_created" to (same == null), "enrolled" to (same == null && b.str("group_id") != null),
            "password" to password, "parent_phone" to parent.str("phone"), "parent_name" to parent.fullName().ifBlank { null },
        )
    }

    // ── карточка ребёнка ─────────────────────────────────────────────────
    get("staff/athletes/{id}") { athleteCard(find("athletes", param("id"))) }
    patch("staff/athletes/{id}") {
        val b = body()
        val year = b.int("birth_year")
        if (year != null && year !in 1920..LocalDate.now().year) throw HttpError(400, "Год рождения не подходит")
        val fields = listOf("last_name", "first_name", "middle_name", "birth_year").filter { it in b }.associateWith { b[it]!! }
        update("athletes", param("id"), fields)
    }
    delete("staff/athletes/{id}") {
        val a = find("athletes", param("id"))
        if (a.str("archived_at") != null) throw HttpError(409, "Карточка уже в архиве")
        update(
            "athletes", param("id"),
            mapOf("archived_at" to JsonPrimitive(now()), "archived_group_name" to (a.objs("groups").firstOrNull()?.get("name") ?: JsonNull),
                "groups" to JsonArray(emptyList()), "expelled" to obj("on" to now(), "groups" to a.objs("groups").map { it.str("name") })),
        )
        recount()
    }
    delete("staff/athletes/{id}/history") {
        val a = find("athletes", param("id"))
        val id = a.str("id")
        fun drop(vararg names: String) = names.sumOf { n -> table(n).count { it.str("athlete_id") == id }.also { table(n).removeAll { it.str("athlete_id") == id } } }
        val cleared = obj(
            "ok" to true, "athlete" to a.fullName(), "visits" to drop("marks"), "awards" to drop("awards", "client_awards"),
            "certificates" to drop("certificates", "client_certificates"), "payments" to drop("payments"), "subscriptions" to drop("subscriptions"),
        )
        drop("receipts", "client_receipts", "restorations", "makeup_credits", "client_makeup_credits")
        update("athletes", id!!, mapOf("paid_until" to JsonNull, "makeup_left" to JsonPrimitive(0)))
        cleared
    }
    post("staff/athletes/{id}/restore") {
        val a = find("athletes", param("id"))
        if (a.str("archived_at") == null) throw HttpError(409, "Карточка не в архиве")
        update("athletes", param("id"), mapOf("archived_at" to JsonNull))
        obj()
    }
    post("staff/athletes/{id}/owner") {
        val to = find("users", body().str("client_id") ?: throw HttpError(400, "Кому переносить?"))
        update("athletes", param("id"), mapOf("parent_id" to JsonPrimitive(to.str("id"))))
    }
    post("staff/users/{id}/family") {
        val me = find("users", param("id"))
        val other = find("users", body().str("client_id") ?: throw HttpError(400, "С кем связать?"))
        if (me.str("id") == other.str("id")) throw HttpError(400, "Это та же учётная запись")
        val family = me.str("family_id") ?: other.str("family_id") ?: newId()
        for (u in listOf(me, other)) update("users", u.str("id")!!, mapOf("family_id" to JsonPrimitive(family)))
    }
    delete("staff/users/{id}/family") { update("users", param("id"), mapOf("family_id" to JsonNull)) }

    // ── абонементы ───────────────────────────────────────────────────────
    get("subscriptions/price") {
        val a = find("athletes", query["athlete_id"] ?: throw HttpError(400, "Кому абонемент?"))
        val months = query["months"]?.toIntOrNull() ?: 1
        val from = query["valid_from"] ?: now()
        val (perMonth, familyIndex, lessons) = priceFor(a)
        obj(
            "months" to months, "per_month" to perMonth, "amount" to perMonth * months, "family_index" to familyIndex,
            "lessons_total" to lessons * months, "valid_from" to from, "valid_to" to monthEnd(from, months),
        )
    }
    post("subscriptions") {
        val b = body()
        val a = find("athletes", b.str("athlete_id") ?: throw HttpError(400, "Кому абонемент?"))
        if (a.str("archived_at") != null) throw HttpError(409, "Карточка в архиве")
        val months = b.int("months") ?: 1
        val from = b.str("valid_from") ?: now()
        val month = from.take(7) + "-01"
        val to = monthEnd(from, months)
        val (perMonth, _, lessons) = priceFor(a)
        val amount = b.num("amount") ?: (perMonth * months).toDouble()
        // A month already paid is paid again only when the desk confirms it, with a reason.
        val already = table("payments").filter { it.str("athlete_id") == a.str("id") && it.str("month") == month }
        if (already.isNotEmpty() && b.bool("confirm_overlap") != true) {
            val paid = already.sumOf { it.num("amount") ?: 0.0 }
            throw HttpError(
                409, "За ${from.take(7)} уже оплачено ${paid.toInt()} ₽",
                obj(
                    "reason" to "month_already_paid", "confirm" to "confirm_overlap", "month" to month, "subscriptions" to already.size,
                    "paid" to paid, "billed" to perMonth, "adding" to amount, "over" to paid + amount - perMonth,
                ),
            )
        }
        if (already.isNotEmpty() && b.str("overlap_reason").isNullOrBlank()) throw HttpError(400, "Укажите, за что второй абонемент")
        val sold = insert(
            "subscriptions",
            obj(
                "athlete_id" to a.str("id"), "valid_from" to from, "valid_to" to to, "lessons_total" to lessons * months, "lessons_used" to 0,
                "price" to amount.toInt().toString(), "status" to "active", "method" to (b.str("method") ?: "cash"), "sold_on" to now(),
                "overlap_reason" to b.str("overlap_reason"), "sold_by" to userId,
            ),
        )
        insert(
            "payments",
            obj(
                "athlete_id" to a.str("id"), "month" to month, "amount" to amount, "method" to (b.str("method") ?: "cash"),
                "paid_at" to java.time.OffsetDateTime.now().toString(), "paid_on" to now(), "overlap_reason" to b.str("overlap_reason"),
                "subscription_id" to sold.str("id"),
            ),
        )
        obj("id" to sold.str("id"), "valid_to" to to, "months" to months, "lessons_per_month" to lessons, "total" to amount)
    }

    // ── группы ───────────────────────────────────────────────────────────
    get("groups/export") {
        csv(listOf(listOf("Группа", "Тренер", "Записано", "Мест", "Дорожек", "Набор")) + table("groups").map { g ->
            listOf(g.str("name"), g.str("coach_name"), membersOf(g.str("id")!!).size, g.int("capacity"), g.int("lanes"), if (g.bool("active") != false) "идёт" else "закрыт")
        })
    }
    post("groups") {
        val b = body()
        val name = b.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw HttpError(400, "Нужно название группы")
        if (table("groups").any { it.str("name").equals(name, true) && it.bool("active") != false }) throw HttpError(409, "Группа «$name» уже есть")
        val coach = b.str("coach_id")?.let { find("users", it) }
        val group = insert(
            "groups",
            obj(
                "name" to name, "discipline" to b.str("discipline"), "birth_years" to (b["birth_years"] ?: JsonArray(emptyList())),
                "coach_id" to coach?.str("id"), "coach_name" to coach?.fullName(), "capacity" to (b.int("capacity") ?: 10), "enrolled" to 0,
                "lessons_per_month" to (b.int("lessons_per_month") ?: 8), "active" to true, "lanes" to 1, "slots" to JsonArray(emptyList()),
            ),
        )
        for (s in b.objs("slots")) {
            val slot = obj("id" to newId(), "weekday" to s.int("weekday"), "start_time" to s.str("start_time"), "duration_min" to (s.int("duration_min") ?: 45), "lane" to s.int("lane"))
            update("groups", group.str("id")!!, mapOf("slots" to JsonArray(find("groups", group.str("id")!!).objs("slots") + slot)))
            addSessions(group, slot)
        }
        obj("id" to group.str("id"), "slots" to b.objs("slots").size)
    }
    patch("groups/{id}/capacity") {
        val capacity = body().int("capacity") ?: throw HttpError(400, "Сколько мест?")
        if (capacity < 1) throw HttpError(400, "Мест должно быть хотя бы одно")
        val enrolled = membersOf(param("id")).size
        update("groups", param("id"), mapOf("capacity" to JsonPrimitive(capacity)))
        obj("capacity" to capacity, "enrolled" to enrolled, "free" to (capacity - enrolled).coerceAtLeast(0), "over" to (enrolled - capacity).coerceAtLeast(0))
    }
    delete("groups/{id}") {
        update("groups", param("id"), mapOf("active" to JsonPrimitive(false)))
        table("sessions").removeAll { it.str("group_id") == param("id") && it.str("date")!! > now() }
    }
    get("groups/{id}/members") {
        find("groups", param("id"))
        obj("items" to membersOf(param("id")).map { a ->
            val parent = userOrNull(a.str("parent_id"))
            obj(
                "id" to a.str("id"), "name" to a.fullName(), "birth_year" to a.int("birth_year"), "contact_phone" to parent?.str("phone"),
                "contact_name" to parent?.fullName(), "contact_id" to parent?.str("id"), "sub_valid_to" to paidUntil(a.str("id")!!),
                "cert_valid_to" to a.str("cert_valid_to"), "cert_required" to a.bool("cert_required"), "cleared" to a.bool("cleared"),
            )
        })
    }
    patch("groups/slots/{id}") {
        val b = body()
        val g = groupOfSlot(param("id"))
        val old = g.objs("slots").first { it.str("id") == param("id") }
        val weekday = b.int("weekday") ?: old.int("weekday")!!
        val time = b.str("start_time") ?: old.str("start_time")!!
        val moved = old.with(
            "weekday" to weekday, "start_time" to time, "duration_min" to (b.int("duration_min") ?: old.int("duration_min")),
            "lane" to freeLane(weekday, time, b.int("lane") ?: old.int("lane"), param("id")), "kind" to (b.str("kind") ?: old.str("kind")),
        )
        update("groups", g.str("id")!!, mapOf("slots" to JsonArray(g.objs("slots").map { if (it.str("id") == param("id")) moved else it })))
        table("sessions").removeAll { it.str("slot_id") == param("id") && it.str("date")!! > now() }
        addSessions(g, moved)
        obj("id" to param("id"), "notified" to membersOf(g.str("id")!!).size)
    }

    // ── входящие: заявки ─────────────────────────────────────────────────
    get("requests") {
        val status = query["status"] ?: "pending"
        obj("items" to table("requests").filter { it.str("status") == status }.map { requestRow(it) } + absenceRequests(status))
    }
    get("requests/{id}/first-month") {
        val r = find("requests", param("id"))
        val price = plan()?.str("price")?.toDouble()?.toInt() ?: 0
        val months = schoolMonths()
        obj(
            "athlete_id" to r.str("athlete_id"), "child" to requestRow(r).str("athlete_name"),
            "months" to months.map { obj("period" to it) }, "current" to obj("period" to months.last()),
            "school_year_start" to months.first(), "family_price" to price, "half" to price / 2,
            "suggest" to obj("start" to months.last(), "kind" to "full"), "start_date" to now(),
        )
    }
    post("requests/{id}/approve") {
        val r = pendingRequest(param("id"))
        val b = body()
        var firstMonth: JsonObject? = null
        when (r.str("kind")) {
            "signup", "rejoin", "transfer" -> {
                val p = r["payload"] as? JsonObject ?: obj()
                val group = r.str("group_id")?.let { find("groups", it) }
                if (group != null && membersOf(group.str("id")!!).size >= (group.int("capacity") ?: 0)) throw HttpError(409, "В группе «${group.str("name")}» нет мест")
                val athlete = r.str("athlete_id")?.let { find("athletes", it) }
                    ?: newAthlete(signupParent(r), p.str("last_name").orEmpty(), p.str("first_name").orEmpty(), p.int("birth_year"), r.str("group_id"))
                        .also { a -> update("requests", r.str("id")!!, mapOf("athlete_id" to JsonPrimitive(a.str("id")))) }
                if (group != null && athlete.objs("groups").none { it.str("id") == group.str("id") }) {
                    update("athletes", athlete.str("id")!!, mapOf("groups" to JsonArray(listOf(cardGroup(group))), "archived_at" to JsonNull))
                    recount()
                }
                (b["first_month"] as? JsonObject)?.let { fm ->
                    val start = fm.str("start")!!.take(7)
                    val issued = schoolMonths().filter { it >= start }
                    val full = plan()?.str("price")?.toDouble() ?: 0.0
                    // Receipts from the chosen month to the current one; the first may be a half.
                    val amounts = issued.associateWith { m -> if (m == start) (fm.num("amount") ?: full) else full }
                    for ((m, amount) in amounts) {
                        insert("receipts", obj("athlete_id" to athlete.str("id"), "period" to "$m-01", "amount" to amount, "created_at" to now()))
                    }
                    firstMonth = obj(
                        "start" to start, "kind" to fm.str("kind"), "amount" to fm.num("amount"),
                        "months" to amounts.map { (m, amount) -> obj("period" to m, "amount" to amount, "how" to "issued") },
                    )
                }
            }
            "athlete_remove" -> r.str("athlete_id")?.let { id -> update("athletes", id, mapOf("groups" to JsonArray(emptyList()))); recount() }
            "receipt_dispute" -> b.int("amount")?.let { amount ->
                update("requests", r.str("id")!!, mapOf("agreed_amount" to JsonPrimitive(amount)))
                // The agreed amount becomes the month's receipt.
                val period = (r["payload"] as? JsonObject)?.str("period").orEmpty()
                val where = listOf("receipts", "client_receipts").firstOrNull { t ->
                    table(t).any { it.str("athlete_id") == r.str("athlete_id") && it.str("period")?.take(7) == period.take(7) }
                }
                if (where == null) insert("receipts", obj("athlete_id" to r.str("athlete_id"), "period" to period, "amount" to amount, "created_at" to now()))
                else table(where).filter { it.str("athlete_id") == r.str("athlete_id") && it.str("period")?.take(7) == period.take(7) }
                    .forEach { update(where, it.str("id")!!, mapOf("amount" to JsonPrimitive(amount))) }
            }
        }
        decided(r, "approved", b.str("note")?.ifBlank { null }, user)
        obj("ok" to true, "first_month" to firstMonth)
    }
    post("requests/{id}/reject") {
        val r = pendingRequest(param("id"))
        val note = body().str("note")?.trim().orEmpty()
        if (note.isEmpty()) throw HttpError(400, "Напишите причину отказа")
        decided(r, "rejected", note, user)
    }
    post("requests/{id}/return") {
        val r = pendingRequest(param("id"))
        decided(r, "returned", body().str("note"), user)
    }
    post("requests/{id}/close") { decided(pendingRequest(param("id")), "closed", null, user) }
    post("requests/{id}/makeup") {
        val r = pendingRequest(param("id"))
        val b = body()
        val lessons = b.int("lessons") ?: 0
        if (lessons < 1) throw HttpError(400, "Сколько тренировок вернуть?")
        val a = find("athletes", r.str("athlete_id") ?: throw HttpError(400, "В заявке нет ребёнка"))
        update("athletes", a.str("id")!!, mapOf("makeup_left" to JsonPrimitive((a.int("makeup_left") ?: 0) + lessons)))
        decided(r, "approved", b.str("note"), user)
    }
    post("requests/{id}/same-child") {
        val r = pendingRequest(param("id"))
        val same = find("athletes", body().str("athlete_id") ?: throw HttpError(400, "Какой ребёнок?"))
        decided(r, "rejected", "Это ${same.fullName()}, он уже есть в клубе", user)
        obj("ok" to true)
    }

    // ── входящие: справки ────────────────────────────────────────────────
    get("certificates/pending") { obj("items" to table("certificates").filter { it.str("status") == "pending" }.map { certRow(it) }) }
    get("certificates/history") {
        val q = query["q"]?.trim().orEmpty()
        obj("items" to table("certificates").filter { it.str("status") != "pending" }.map { certRow(it) }
            .filter { q.isEmpty() || it.str("athlete_name").orEmpty().contains(q, true) })
    }
    post("certificates/{id}/review") {
        val c = find("certificates", param("id"))
        val b = body()
        val status = b.str("status")
        if (status != "approved" && status != "rejected") throw HttpError(400, "Принять или не принять?")
        if (status == "rejected" && b.str("note").isNullOrBlank()) throw HttpError(400, "Напишите, почему справку не приняли")
        update(
            "certificates", c.str("id")!!,
            mapOf("status" to JsonPrimitive(status), "review_note" to (b["note"] ?: JsonNull), "resolution" to (b["resolution"] ?: JsonNull),
                "reviewed_at" to JsonPrimitive(now()), "reviewed_by_name" to JsonPrimitive(user.fullName())),
        )
        val athleteId = c.str("athlete_id")!!
        var outcome: String? = null
        if (status == "approved" && c.str("kind") == "enterobiasis") {
            update("athletes", athleteId, mapOf("cert_valid_to" to (b["valid_to"] ?: c["valid_to"] ?: JsonNull), "cleared" to JsonPrimitive(true)))
            outcome = "Справка принята — допуск до ${b.str("valid_to") ?: c.str("valid_to")}"
        }
        if (status == "approved" && c.str("kind") == "sick_leave" && b.str("resolution") == "makeup") {
            val a = find("athletes", athleteId)
            val missed = sickSessions(c)
            // Одно восстановление за каждую пропущенную тренировку: ждёт записи 30 дней.
            missed.forEach { s -> insert("restorations", obj("athlete_id" to athleteId, "group_id" to s.str("group_id"), "missed_on" to s.str("date"),
                "state" to "free", "free_until" to LocalDate.parse(s.str("date")).plusDays(30).toString())) }
            update("athletes", athleteId, mapOf("makeup_left" to JsonPrimitive((a.int("makeup_left") ?: 0) + missed.size)))
            return@post obj("ok" to true, "makeup_granted" to missed.size)
        }
        obj("ok" to true, "outcome" to outcome)
    }
    post("certificates/{id}/dates") {
        val b = body()
        val from = b.str("absent_from") ?: throw HttpError(400, "С какого дня?")
        val to = b.str("absent_to") ?: throw HttpError(400, "По какой день?")
        if (to < from) throw HttpError(400, "Дата «по» раньше даты «с»")
        update("certificates", param("id"), mapOf("absent_from" to JsonPrimitive(from), "absent_to" to JsonPrimitive(to)))
    }
    delete("certificates/{id}") { find("certificates", param("id")); remove("certificates", param("id")) }
    get("certificates/{id}/reopen") {
        val c = certRow(find("certificates", param("id")))
        obj("id" to c.str("id"), "athlete_name" to c.str("athlete_name"), "status" to c.str("status"), "period" to (c.str("absent_from") ?: ""))
    }
    post("certificates/{id}/reopen") {
        val c = find("certificates", param("id"))
        if (c.str("status") == "pending") throw HttpError(409, "Справка и так ждёт проверки")
        update("certificates", param("id"), mapOf("status" to JsonPrimitive("pending")))
        obj("ok" to true, "status" to "pending", "was_status" to c.str("status"))
    }
    post("certificates/clearance/{athleteId}/revoke") {
        val a = find("athletes", param("athleteId"))
        val kind = if (a.bool("cert_required") == false) "clearance" else "enterobiasis"
        // The certificates stay in the history, marked as revoked.
        val revoked = table("certificates").filter { it.str("athlete_id") == a.str("id") && it.str("kind") == kind && it.str("status") == "approved" && it.str("revoked_at") == null }
        revoked.forEach { update("certificates", it.str("id")!!, mapOf("revoked_at" to JsonPrimitive(now()))) }
        update("athletes", a.str("id")!!, mapOf("cleared" to JsonPrimitive(false)))
        obj("ok" to true, "revoked" to revoked.size, "kind" to kind)
    }
    post("certificates/paper") {
        val b = body()
        val a = find("athletes", b.str("athlete_id") ?: throw HttpError(400, "Чья справка?"))
        update("athletes", a.str("id")!!, mapOf("cleared" to JsonPrimitive(true), "cert_valid_to" to JsonPrimitive(LocalDate.now().plusMonths(3).toString())))
        insert("certificates", obj("athlete_id" to a.str("id"), "kind" to (b.str("kind") ?: "enterobiasis"), "status" to "approved", "reviewed_at" to now(), "reviewed_by_name" to user.fullName(), "review_note" to "на бумаге"))
    }

    // ── сводка, кому напомнить ───────────────────────────────────────────
    get("dashboard/summary") {
        val groups = table("groups").filter { it.bool("active") != false }
        val kids = activeAthletes()
        val coaches = table("users").filter { "coach" in it.strs("roles") }
        val month = now().take(7)
        obj(
            "money" to obj(
                "revenue_month" to table("payments").filter { it.str("paid_on").orEmpty().startsWith(month) }.sumOf { it.num("amount") ?: 0.0 }.toString(),
                "overdue_count" to kids.count { k -> k.objs("groups").isNotEmpty() && (paidUntil(k.str("id")!!) ?: "") < now() },
            ),
            "docs" to obj("certs_pending" to table("certificates").count { it.str("status") == "pending" }),
            "people" to obj(
                "athletes" to kids.size, "groups" to groups.size, "coaches" to coaches.size, "enrolled" to kids.count { it.objs("groups").isNotEmpty() },
                "seats" to groups.sumOf { it.int("capacity") ?: 0 }, "seats_taken" to groups.sumOf { membersOf(it.str("id")!!).size },
                "without_group" to kids.count { it.objs("groups").isEmpty() },
            ),
            "groups" to groups.map { g ->
                val n = membersOf(g.str("id")!!).size
                val cap = g.int("capacity") ?: 0
                obj("id" to g.str("id"), "name" to g.str("name"), "capacity" to cap, "enrolled" to n, "coach_name" to g.str("coach_name"),
                    "fill_percent" to if (cap > 0) n * 100 / cap else null)
            },
            "coaches" to coaches.map { c ->
                val own = groups.filter { it.str("coach_id") == c.str("id") }
                obj("id" to c.str("id"), "name" to c.fullName(), "groups" to own.size, "athletes" to own.sumOf { membersOf(it.str("id")!!).size },
                    "lessons_month" to table("sessions").count { it.str("coach_id") == c.str("id") && it.str("date").orEmpty().startsWith(month) })
            },
        )
    }
    get("dashboard/missing") {
        val reminders = table("reminders")
        fun last(kind: String, id: String) = reminders.filter { it.str("kind") == kind && it.str("athlete_id") == id }.mapNotNull { it.str("day") }.maxOrNull()
        val rows = activeAthletes().filter { it.objs("groups").isNotEmpty() }.map { a ->
            val parent = userOrNull(a.str("parent_id"))
            val paid = paidUntil(a.str("id")!!)
            val id = a.str("id")!!
            obj(
                "id" to id, "name" to a.fullName(), "birth_year" to a.int("birth_year"), "parent" to parent?.fullName().orEmpty(),
                "parent_phone" to parent?.str("phone").orEmpty(), "group_name" to a.objs("groups").first().str("name"),
                "cert_valid_to" to a.str("cert_valid_to"), "cert_required" to a.bool("cert_required"),
                "cleared" to (a.bool("cleared")?.let { it && (a.str("cert_valid_to") ?: "9999") >= now() }),
                "no_cert" to ((a.str("cert_valid_to") ?: "") < now()), "paid_to" to paid, "unpaid" to ((paid ?: "") < now()),
                "no_docs" to (a.bool("documents_ok") != true), "reminded_cert" to last("cert", id), "reminded_payment" to last("payment", id),
                "reminded_docs" to last("docs", id),
            )
        }.filter { it.bool("unpaid") == true || it.bool("no_docs") == true || it.bool("cleared") == false || (it.bool("cleared") == null && it.bool("no_cert") == true) }
        obj("items" to rows)
    }

}
