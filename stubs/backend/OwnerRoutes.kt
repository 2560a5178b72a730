// Stand-in backend: routes of the owner: analytics, finance, shifts, staff.
package ru.pelvovan.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import java.time.LocalDate

private fun today(): String = LocalDate.now().toString()

private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.content.toDoubleOrNull() }
private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
private fun JsonObject.objs(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()
private fun JsonObject.strs(key: String): List<String> = (this[key] as? JsonArray)?.map { it.text }.orEmpty()
private fun JsonObject.fullName(): String =
    listOfNotNull(str("last_name"), str("first_name"), str("middle_name")).filter { it.isNotBlank() }.joinToString(" ")

private fun PoolBackend.kids() = table("athletes").filter { it.str("archived_at") == null }
private fun PoolBackend.kidsIn(groupId: String?) = kids().filter { a -> a.objs("groups").any { it.str("id") == groupId } }
private fun PoolBackend.coaches() = table("users").filter { "coach" in it.strs("roles") }
private fun PoolBackend.activeGroups() = table("groups").filter { it.bool("active") != false }

/** Money that came in: desk payments and receipts the families paid. */
private fun PoolBackend.income(): List<JsonObject> =
    table("payments").map { obj("athlete_id" to it.str("athlete_id"), "amount" to it.num("amount"), "day" to (it.str("paid_on") ?: it.str("month")), "method" to it.str("method")) } +
        (table("receipts") + table("client_receipts")).filter { it.bool("paid") == true }.map {
            obj("athlete_id" to it.str("athlete_id"), "amount" to it.num("amount"), "day" to (it.str("paid_on") ?: it.str("period")), "method" to "qr")
        }

private fun PoolBackend.expenseRows(from: String, to: String) =
    table("expenses").filter { it.str("spent_on").orEmpty() in from..to }.map { e ->
        val cat = table("expense_categories").firstOrNull { it.str("id") == e.str("category_id") }
        e.with(
            "amount" to (e.num("amount") ?: 0.0).toString(), "category" to cat?.str("name").orEmpty(), "kind" to cat?.str("kind"),
            "coach_name" to e.str("coach_id")?.let { id -> table("users").firstOrNull { it.str("id") == id }?.fullName() },
        )
    }

/** The period of a finance request; without bounds it is the current month. */
private fun PoolBackend.Call.period(): Pair<String, String> {
    val from = query["from"]?.takeIf { it.isNotBlank() } ?: (today().take(7) + "-01")
    val to = query["to"]?.takeIf { it.isNotBlank() } ?: today()
    if (to < from) throw HttpError(400, "Начало периода позже конца")
    return from to to
}

private fun monthOf(day: String?) = day.orEmpty().take(7)

private fun lastMonths(n: Int): List<String> = (n - 1 downTo 0).map { LocalDate.now().minusMonths(it.toLong()).toString().take(7) }

/** Mark of a coach in the schedule: own, or the first letters of surname and name. */
private fun JsonObject.derivedMark() = listOfNotNull(str("last_name"), str("first_name")).mapNotNull { it.firstOrNull()?.uppercase() }.joinToString("")

private fun PoolBackend.rateOf(coachId: String?) = table("coach_rates").firstOrNull { it.str("coach_id") == coachId }

private fun PoolBackend.shiftOf(coachId: String?) =
    table("shifts").lastOrNull { (it.str("user_id") ?: it.str("coach_id")) == coachId && it.str("ended_at") == null }

private fun PoolBackend.monthSessions(coachId: String?, from: String, to: String) =
    table("sessions").filter { it.str("coach_id") == coachId && it.str("status") != "canceled" && it.str("date").orEmpty().take(10) in from..minOf(to, today()) }

private fun PoolBackend.attendances(sessions: List<JsonObject>): Int {
    val ids = sessions.mapNotNull { it.str("id") }.toSet()
    return table("marks").count { it.str("session_id") in ids && (it.str("status") ?: "present") == "present" }
}

/** Grants or takes a role; the current role moves to one that is left. */
private fun PoolBackend.setRoles(user: JsonObject, roles: List<String>): JsonObject {
    val current = user.str("role")?.takeIf { it in roles } ?: roles.firstOrNull()
    return update("users", user.str("id")!!, mapOf("roles" to roles.toJson(), "role" to (current?.let { JsonPrimitive(it) } ?: JsonNull)))
}

private fun PoolBackend.requireOwner(call: PoolBackend.Call) {
    if ("owner" !in call.user.strs("roles")) throw HttpError(403, "Это решает владелец")
}

internal fun PoolBackend.ownerRoutes() {
    // ── аналитика ────────────────────────────────────────────────────────
    get("analytics/today") {
        val now = today()
        val debtors = kids().filter { it.objs("groups").isNotEmpty() }.mapNotNull { a ->
            val unpaid = (table("receipts") + table("client_receipts")).filter { it.str("athlete_id") == a.str("id") && it.bool("paid") != true }
            if (unpaid.isEmpty()) return@mapNotNull null
            val parent = table("users").firstOrNull { it.str("id") == a.str("parent_id") }
            obj(
                "athlete_id" to a.str("id"), "athlete" to a.fullName(), "parent" to parent?.fullName(), "phone" to parent?.str("phone"),
                "amount" to unpaid.sumOf { it.num("amount") ?: 0.0 }, "months" to unpaid.size, "since" to unpaid.mapNotNull { it.str("period") }.minOrNull(),
            )
        }
        val pending = table("requests").filter { it.str("status") == "pending" } + absenceRequests("pending")
        val noCert = kids().filter { it.objs("groups").isNotEmpty() && it.bool("cert_required") != false && (it.str("cert_valid_to") ?: "") < now }
        val soon = kids().count { val v = it.str("cert_valid_to"); v != null && v >= now && v <= LocalDate.now().plusDays(14).toString() }
        val todays = table("sessions").filter { it.str("date").orEmpty().take(10) == now && it.str("status") != "canceled" }
        obj(
            "day" to now,
            "debt" to obj(
                "families" to debtors.mapNotNull { it.str("phone") }.distinct().size, "athletes" to debtors.size,
                "amount" to debtors.sumOf { it.num("amount") ?: 0.0 }, "items" to debtors.sortedByDescending { it.num("amount") }.take(10),
            ),
            "statement" to obj("waiting" to table("unmatched").count { it.str("state") == "unmatched" },
                "amount" to table("unmatched").filter { it.str("state") == "unmatched" }.sumOf { it.num("amount") ?: 0.0 }),
            "requests" to obj("total" to pending.size, "by_kind" to pending.groupBy { it.str("kind") }.map { (k, v) -> obj("kind" to k, "count" to v.size) }),
            "absence" to pending.count { it.str("kind") == "absence" },
            "certificates" to obj(
                "missing" to noCert.size, "soon" to soon, "days" to 14,
                "items" to noCert.map { a ->
                    obj("athlete_id" to a.str("id"), "athlete" to a.fullName(), "valid_to" to a.str("cert_valid_to"),
                        "group_name" to a.objs("groups").firstOrNull()?.str("name"), "cleared" to a.bool("cleared"), "cert_required" to a.bool("cert_required"))
                },
            ),
            "register" to obj(
                "sessions" to todays.size, "kids" to todays.sumOf { s -> kidsIn(s.str("group_id")).size },
                "unmarked" to todays.count { s -> table("marks").none { it.str("session_id") == s.str("id") } },
            ),
        )
    }
    get("analytics/usage") {
        val days = query["days"]?.toIntOrNull() ?: 30
        obj("ready" to true, "today" to today(), "since" to LocalDate.now().minusDays(days.toLong() - 1).toString())
    }
    get("analytics/money") {
        val month = query["month"] ?: today().take(7)
        val paid = income().filter { monthOf(it.str("day")) == month }
        val receipts = (table("receipts") + table("client_receipts")).filter { monthOf(it.str("period")) == month }
        val billed = receipts.sumOf { it.num("amount") ?: 0.0 }
        val families = kids().filter { it.objs("groups").isNotEmpty() }.mapNotNull { it.str("parent_id") }.distinct()
        val paidFamilies = paid.mapNotNull { p -> kids().firstOrNull { it.str("id") == p.str("athlete_id") }?.str("parent_id") }.distinct()
        val total = paid.sumOf { it.num("amount") ?: 0.0 }
        obj(
            "month" to month, "billed" to billed, "paid" to total, "closed_percent" to if (billed > 0) (total * 100 / billed).toInt() else null,
            "debt" to (table("receipts") + table("client_receipts")).filter { it.bool("paid") != true && monthOf(it.str("period")) <= month }.sumOf { it.num("amount") ?: 0.0 },
            "receipts" to receipts.size, "families" to families.size, "families_paid" to paidFamilies.size,
            "avg_family" to if (paidFamilies.isNotEmpty()) total / paidFamilies.size else 0.0,
            "monthly" to lastMonths(6).map { m -> obj("month" to m, "paid" to income().filter { monthOf(it.str("day")) == m }.sumOf { it.num("amount") ?: 0.0 }) },
            "sources" to paid.groupBy { it.str("method") }.map { (method, list) -> obj("method" to method, "amount" to list.sumOf { it.num("amount") ?: 0.0 }, "count" to list.size) },
        )
    }
    get("analytics/club") {
        val month = query["month"] ?: today().take(7)
        val groups = activeGroups()
        val inGroups = kids().filter { it.objs("groups").isNotEmpty() }
        val sessions = table("sessions").filter { monthOf(it.str("date")) == month && it.str("date").orEmpty().take(10) <= today() }
        val marks = table("marks").filter { m -> sessions.any { it.str("id") == m.str("session_id") } }
        val capacity = groups.sumOf { it.int("capacity") ?: 0 }
        val enrolled = groups.sumOf { kidsIn(it.str("id")).size }
        val joined = table("athletes").count { monthOf(it.str("created_at") ?: it.str("added_on")) == month }
        val left = table("athletes").count { monthOf(it.str("archived_at")) == month }
        val perFamily = inGroups.groupBy { it.str("parent_id") }.values.map { it.size }
        obj(
            "month" to month,
            "now" to obj("athletes" to inGroups.size, "enrolled" to enrolled, "groups" to groups.size, "capacity" to capacity, "free" to (capacity - enrolled).coerceAtLeast(0)),
            "family" to obj("first" to perFamily.count { it == 1 }, "second" to perFamily.count { it == 2 }, "third" to perFamily.count { it >= 3 }, "families" to perFamily.size),
            "flow" to obj("joined" to joined, "left" to left, "net" to joined - left),
            "groups" to groups.map { g ->
                val n = kidsIn(g.str("id")).size
                obj("id" to g.str("id"), "name" to g.str("name"), "capacity" to g.int("capacity"), "enrolled" to n,
                    "free" to ((g.int("capacity") ?: 0) - n).coerceAtLeast(0), "coach" to g.str("coach_name"))
            },
            "requests" to table("requests").filter { monthOf(it.str("created_at")) == month }.groupBy { it.str("kind") to it.str("status") }
                .map { (k, v) -> obj("kind" to k.first, "status" to k.second, "count" to v.size) },
            "visits" to obj(
                "attended" to marks.count { (it.str("status") ?: "present") == "present" },
                "missed" to marks.count { it.str("status") == "absent" },
                "unmarked" to sessions.count { s -> marks.none { it.str("session_id") == s.str("id") } },
            ),
        )
    }
    get("analytics/mix") {
        val month = query["month"] ?: today().take(7)
        val paid = income().filter { monthOf(it.str("day")) == month }
        val inGroups = kids().filter { it.objs("groups").isNotEmpty() }
        fun row(key: String, title: String, list: List<JsonObject>) = obj(
            "key" to key, "title" to title, "athletes" to list.size,
            "groups" to list.flatMap { a -> a.objs("groups").mapNotNull { it.str("id") } }.distinct().size,
            "paid" to paid.filter { p -> list.any { it.str("id") == p.str("athlete_id") } }.sumOf { it.num("amount") ?: 0.0 },
            "paid_kids" to list.count { a -> paid.any { it.str("athlete_id") == a.str("id") } },
        )
        obj(
            "month" to month,
            "directions" to inGroups.groupBy { it.objs("groups").first().str("discipline") ?: "плавание" }.map { (d, list) -> row(d, d, list) },
            "ages" to inGroups.groupBy { it.int("birth_year") ?: 0 }.toSortedMap().map { (y, list) -> row("$y", "$y г. р.", list) },
            "totals" to obj("athletes" to inGroups.size, "paid" to paid.sumOf { it.num("amount") ?: 0.0 }),
        )
    }
    get("analytics/coaches") {
        val month = query["month"] ?: today().take(7)
        val from = "$month-01"
        val to = LocalDate.parse(from).plusMonths(1).minusDays(1).toString()
        val reviews = table("reviews")
        obj(
            "month" to month,
            "items" to coaches().map { c ->
                val sessions = monthSessions(c.str("id"), from, to)
                val marked = sessions.filter { s -> table("marks").any { it.str("session_id") == s.str("id") } }
                val own = reviews.filter { it.str("coach_id") == c.str("id") }
                obj(
                    "id" to c.str("id"), "coach" to c.fullName(), "sessions" to sessions.size, "marks" to attendances(sessions),
                    "unmarked" to sessions.size - marked.size, "reviews" to own.size,
                    "avg_rating" to own.mapNotNull { it.num("rating") }.takeIf { it.isNotEmpty() }?.average(),
                    "reviews_low" to own.count { (it.num("rating") ?: 5.0) <= 2 },
                )
            },
            "reviews" to obj("count" to reviews.size, "avg_rating" to reviews.mapNotNull { it.num("rating") }.takeIf { it.isNotEmpty() }?.average(),
                "low" to reviews.count { (it.num("rating") ?: 5.0) <= 2 }, "unanswered" to reviews.count { it.str("reply") == null }),
        )
    }

    // ── финансы ──────────────────────────────────────────────────────────
    get("finance/report") {
        val (from, to) = period()
        val money = income().filter { it.str("day").orEmpty().take(10) in from..to }
        val expenses = expenseRows(from, to)
        val income = money.sumOf { it.num("amount") ?: 0.0 }
        val expense = expenses.sumOf { it.num("amount") ?: 0.0 }
        obj(
            "from" to from, "to" to to, "income" to income, "expense" to expense, "profit" to income - expense,
            "margin_percent" to if (income > 0) ((income - expense) * 100 / income).toInt() else null, "payments_count" to money.size,
            "by_category" to expenses.groupBy { it.str("category") }.map { (name, list) ->
                obj("name" to name, "kind" to list.first().str("kind"), "amount" to list.sumOf { it.num("amount") ?: 0.0 }.toString())
            },
            "monthly" to lastMonths(12).map { m ->
                obj("month" to m, "income" to income().filter { monthOf(it.str("day")) == m }.sumOf { it.num("amount") ?: 0.0 }.toString(),
                    "expense" to table("expenses").filter { monthOf(it.str("spent_on")) == m }.sumOf { it.num("amount") ?: 0.0 }.toString())
            },
        )
    }
    get("finance/by-coach") {
        val (from, to) = period()
        obj("items" to coaches().map { c ->
            val rate = rateOf(c.str("id"))
            val sessions = monthSessions(c.str("id"), from, to)
            val visits = attendances(sessions)
            val payroll = sessions.size * (rate?.num("rate_per_session") ?: 0.0) + visits * (rate?.num("rate_per_attendee") ?: 0.0)
            val groups = table("groups").filter { it.str("coach_id") == c.str("id") }.mapNotNull { it.str("id") }
            val kidsIds = kids().filter { a -> a.objs("groups").any { it.str("id") in groups } }.mapNotNull { it.str("id") }
            obj(
                "coach_id" to c.str("id"), "coach_name" to c.fullName(), "rate_per_session" to rate?.num("rate_per_session")?.toString(),
                "rate_per_attendee" to rate?.num("rate_per_attendee")?.toString(), "sessions" to sessions.size, "attendances" to visits,
                "income" to income().filter { it.str("athlete_id") in kidsIds && it.str("day").orEmpty().take(10) in from..to }.sumOf { it.num("amount") ?: 0.0 }.toString(),
                "payroll" to payroll.toString(),
                "paid_out" to table("expenses").filter { it.str("coach_id") == c.str("id") && it.str("spent_on").orEmpty() in from..to }.sumOf { it.num("amount") ?: 0.0 }.toString(),
            )
        })
    }
    get("finance/expenses") {
        val (from, to) = period()
        obj("items" to expenseRows(from, to).sortedByDescending { it.str("spent_on") })
    }
    get("finance/categories") { obj("items" to table("expense_categories")) }
    post("finance/expenses") {
        requireOwner(this)
        val b = body()
        val category = table("expense_categories").firstOrNull { it.str("id") == b.str("category_id") } ?: throw HttpError(400, "Нет такой статьи расхода")
        val amount = b.num("amount") ?: 0.0
        if (amount <= 0) throw HttpError(400, "Сумма должна быть больше нуля")
        val coach = b.str("coach_id")?.let { find("users", it) }
        if (category.str("kind") == "salary" && coach == null) throw HttpError(400, "Кому выплата? Выберите тренера")
        insert(
            "expenses",
            obj("category_id" to category.str("id"), "amount" to amount, "spent_on" to (b.str("spent_on") ?: today()),
                "coach_id" to coach?.str("id"), "comment" to b.str("comment"), "by" to userId),
        )
    }
    get("finance/ltv") {
        val limit = query["limit"]?.toIntOrNull() ?: 8
        val byKid = income().groupBy { it.str("athlete_id") }.mapNotNull { (id, list) ->
            val a = table("athletes").firstOrNull { it.str("id") == id } ?: return@mapNotNull null
            val parent = table("users").firstOrNull { it.str("id") == a.str("parent_id") }
            val total = list.sumOf { it.num("amount") ?: 0.0 }
            val months = list.map { monthOf(it.str("day")) }.distinct().size.coerceAtLeast(1)
            obj(
                "athlete_id" to id, "athlete_name" to a.fullName(), "phone" to parent?.str("phone"), "contact_name" to parent?.fullName(),
                "total_paid" to total.toString(), "payments" to list.size, "first_payment" to list.mapNotNull { it.str("day") }.minOrNull(),
                "last_payment" to list.mapNotNull { it.str("day") }.maxOrNull(), "months" to months.toString(), "avg_per_month" to (total / months).toString(),
            )
        }.sortedByDescending { it.num("total_paid") }
        obj(
            "items" to byKid.take(limit),
            "summary" to obj(
                "avg_ltv" to byKid.takeIf { it.isNotEmpty() }?.let { l -> (l.sumOf { it.num("total_paid") ?: 0.0 } / l.size).toInt().toString() },
                "avg_lifetime_months" to byKid.takeIf { it.isNotEmpty() }?.let { l -> (l.sumOf { it.num("months") ?: 0.0 } / l.size).toString() },
                "clients" to byKid.size,
            ),
        )
    }
    get("finance/churn") {
        val paidBy = income().groupBy { monthOf(it.str("day")) }.mapValues { (_, l) -> l.mapNotNull { it.str("athlete_id") }.toSet() }
        val months = lastMonths(6)
        obj("items" to months.map { m ->
            val prev = LocalDate.parse("$m-01").minusMonths(1).toString().take(7)
            val now = paidBy[m].orEmpty()
            obj("month" to m, "active" to now.size, "churned" to (paidBy[prev].orEmpty() - now).size)
        })
    }

    // ── смены и ставки ───────────────────────────────────────────────────
    get("staff/board") {
        obj("items" to coaches().filter { it.strs("roles").isNotEmpty() }.map { c ->
            val rate = rateOf(c.str("id"))
            val shift = shiftOf(c.str("id"))
            val todays = table("sessions").filter { it.str("coach_id") == c.str("id") && it.str("date").orEmpty().take(10) == today() && it.str("status") != "canceled" }
            val now = java.time.LocalTime.now().toString().take(5)
            val current = todays.firstOrNull { (it.str("starts_at") ?: "") <= now && now < (it.str("ends_at") ?: "") }
            obj(
                "coach_id" to c.str("id"), "name" to c.fullName(), "phone" to c.str("phone"),
                "rate_per_session" to rate?.num("rate_per_session")?.toString(), "rate_per_attendee" to rate?.num("rate_per_attendee")?.toString(),
                "shift_started_at" to (shift?.str("started_at") ?: shift?.str("start")),
                "current_session" to current?.let { obj("id" to it.str("id"), "group" to it.str("group_name"), "starts_at" to it.str("starts_at")) },
                "sessions_today" to todays.size,
                "groups_count" to activeGroups().count { it.str("coach_id") == c.str("id") },
            )
        })
    }
    post("staff/coaches/{id}/call") {
        val coach = find("users", param("id"))
        val text = body().str("text")?.trim().orEmpty()
        if (text.isEmpty()) throw HttpError(400, "Что передать тренеру?")
        val next = (table("notifications").mapNotNull { it.str("id")?.toLongOrNull() }.maxOrNull() ?: 0) + 1
        table("notifications") += obj(
            "id" to next, "user_id" to coach.str("id"), "category" to "call", "title" to "Вас зовёт ${user.fullName()}", "body" to text,
            "created_at" to java.time.OffsetDateTime.now().toString(), "data" to obj("type" to "staff_call"),
        )
    }
    post("staff/coaches/{id}/rate") {
        requireOwner(this)
        val coach = find("users", param("id"))
        if ("coach" !in coach.strs("roles")) throw HttpError(400, "Это не тренер")
        val b = body()
        val session = b.num("rate_per_session") ?: throw HttpError(400, "Ставка за тренировку?")
        val attendee = b.num("rate_per_attendee") ?: 0.0
        if (session < 0 || attendee < 0) throw HttpError(400, "Ставка не может быть меньше нуля")
        table("coach_rates").removeAll { it.str("coach_id") == coach.str("id") }
        insert("coach_rates", obj("coach_id" to coach.str("id"), "rate_per_session" to session, "rate_per_attendee" to attendee, "since" to today()))
    }

    // ── персонал ─────────────────────────────────────────────────────────
    get("dashboard/owner") {
        val groups = activeGroups()
        val month = today().take(7)
        val prev = LocalDate.now().minusMonths(1).toString().take(7)
        val staff = table("users")
        obj(
            "people" to obj(
                "clients" to staff.count { it.str("role") == "client" }, "athletes" to kids().size,
                "enrolled" to kids().count { it.objs("groups").isNotEmpty() }, "without_group" to kids().count { it.objs("groups").isEmpty() },
                "coaches" to staff.count { "coach" in it.strs("roles") }, "admins" to staff.count { "admin" in it.strs("roles") },
                "groups" to groups.size, "seats" to groups.sumOf { it.int("capacity") ?: 0 }, "seats_taken" to groups.sumOf { kidsIn(it.str("id")).size },
            ),
            "money" to obj(
                "revenue_month" to income().filter { monthOf(it.str("day")) == month }.sumOf { it.num("amount") ?: 0.0 }.toString(),
                "revenue_prev_month" to income().filter { monthOf(it.str("day")) == prev }.sumOf { it.num("amount") ?: 0.0 }.toString(),
                "payments_month" to income().count { monthOf(it.str("day")) == month },
            ),
            "docs" to obj("certs_pending" to table("certificates").count { it.str("status") == "pending" },
                "requests_pending" to table("requests").count { it.str("status") == "pending" }),
            "coaches" to coaches().map { c ->
                val own = groups.filter { it.str("coach_id") == c.str("id") }
                obj("id" to c.str("id"), "name" to c.fullName(), "groups" to own.size, "athletes" to own.sumOf { kidsIn(it.str("id")).size },
                    "lessons_month" to table("sessions").count { it.str("coach_id") == c.str("id") && monthOf(it.str("date")) == month })
            },
        )
    }
    get("staff/coaches") {
        obj("items" to coaches().map { c ->
            obj("id" to c.str("id"), "name" to c.fullName(), "active" to true, "schedule_mark" to c.str("schedule_mark"),
                "mark" to (c.str("schedule_mark") ?: c.derivedMark()))
        })
    }
    patch("staff/coaches/{id}/mark") {
        requireOwner(this)
        val coach = find("users", param("id"))
        if ("coach" !in coach.strs("roles")) throw HttpError(400, "Это не тренер")
        val mark = body().str("mark")?.trim()?.ifBlank { null }
        if (mark != null && coaches().any { it.str("id") != coach.str("id") && (it.str("schedule_mark") ?: it.derivedMark()) == mark }) {
            throw HttpError(409, "Шифр «$mark» уже у другого тренера")
        }
        update("users", coach.str("id")!!, mapOf("schedule_mark" to (mark?.let { JsonPrimitive(it) } ?: JsonNull)))
        obj("mark" to (mark ?: coach.derivedMark()), "own" to mark)
    }
    post("staff/members") {
        val b = body()
        val roles = (b.strs("roles") + listOfNotNull(b.str("role"))).distinct()
        if (roles.isEmpty()) throw HttpError(400, "Нужна роль")
        if ("owner" in roles) throw HttpError(403, "Владельца так не заводят")
        if (roles.any { it != "coach" } && "owner" !in user.strs("roles")) throw HttpError(403, "Администратора заводит владелец")
        val phone = b.str("phone").orEmpty()
        if (digits(phone).length != 10) throw HttpError(400, "Номер неполный")
        val existing = table("users").firstOrNull { digits(it.str("phone")) == digits(phone) }
        if (existing != null && existing.strs("roles").any { it != "client" }) throw HttpError(409, "Этот номер уже у сотрудника: ${existing.fullName()}")
        if (existing != null) {
            // A parent becomes staff too: the roles are added to the same account.
            setRoles(existing, existing.strs("roles") + roles)
            return@post obj("id" to existing.str("id"))
        }
        val created = insert(
            "users",
            obj("phone" to phone, "password" to "000000", "password_is_default" to true, "last_name" to b.str("last_name"), "first_name" to b.str("first_name"),
                "middle_name" to b.str("middle_name"), "role" to roles.first(), "roles" to roles),
        )
        obj("id" to created.str("id"))
    }
    patch("staff/members/{id}") {
        requireOwner(this)
        val u = find("users", param("id"))
        val b = body()
        b.str("phone")?.let { phone ->
            if (table("users").any { it.str("id") != u.str("id") && digits(it.str("phone")) == digits(phone) }) throw HttpError(409, "Этот номер уже у другого человека")
        }
        val fields = listOf("phone", "last_name", "first_name", "middle_name").filter { b[it] != null && b[it] !is JsonNull }.associateWith { b[it]!! }
        update("users", u.str("id")!!, fields)
        // A new phone is a new login: the old sessions end.
        if (b.str("phone") != null && digits(b.str("phone")) != digits(u.str("phone"))) access.values.removeAll { it == u.str("id") }
        obj()
    }
    delete("staff/members/{id}") {
        requireOwner(this)
        val u = find("users", param("id"))
        if ("owner" in u.strs("roles")) throw HttpError(403, "Владельца не убрать")
        val groups = activeGroups().filter { it.str("coach_id") == u.str("id") }
        if (groups.isNotEmpty()) return@delete obj("ok" to false, "reason" to "has_groups", "groups" to groups.map { obj("id" to it.str("id"), "name" to it.str("name")) })
        // The account keeps only the parent's role, if it had one; without roles it can't sign in.
        val left = u.strs("roles").filter { it == "client" }
        setRoles(u, left)
        if (left.isEmpty()) update("users", u.str("id")!!, mapOf("password" to JsonNull))
        access.values.removeAll { it == u.str("id") }
        refresh.values.removeAll { it == u.str("id") }
        obj("ok" to true, "roles_left" to left, "blocked" to left.isEmpty())
    }
    post("staff/users/{id}/roles") {
        requireOwner(this)
        val u = find("users", param("id"))
        val role = body().str("role") ?: throw HttpError(400, "Какую роль?")
        if (role !in setOf("admin", "coach", "support", "accountant", "editor", "sauna", "rent")) throw HttpError(400, "Нет такой роли")
        if (role in u.strs("roles")) throw HttpError(409, "Эта роль уже есть")
        obj("ok" to true, "roles" to setRoles(u, u.strs("roles") + role)["roles"])
    }
    delete("staff/users/{id}/roles/{role}") {
        requireOwner(this)
        val u = find("users", param("id"))
        val role = param("role")
        if (role !in u.strs("roles")) throw HttpError(404, "Такой роли нет")
        if (role == "owner") throw HttpError(403, "Роль владельца не снять")
        if (u.strs("roles").filter { it != "client" }.size <= 1) throw HttpError(409, "Последнюю роль снять нельзя — уберите человека из персонала")
        if (role == "coach" && activeGroups().any { it.str("coach_id") == u.str("id") }) throw HttpError(409, "Сначала передайте группы другому тренеру")
        obj("ok" to true, "roles" to setRoles(u, u.strs("roles") - role)["roles"])
    }
}
