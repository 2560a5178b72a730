// Stand-in backend: routes of admin sections: payments, receipts, trainings, pool schedule and week, calls, events, hall, register, journal, consent, sick restorations, staff notifications.
// Staff notifications themselves are the common "notifications" feed (CommonRoutes); here they are written by reminders, receipts,
// announcements and cancellations. Files (event covers) are served by SupportRoutes.
package ru.pelvovan.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

private val POOL_ZONE: ZoneId = ZoneId.of("Asia/Tomsk")
private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

private fun stamp(): String = STAMP.format(Instant.now())
private fun poolToday(): LocalDate = LocalDate.now(POOL_ZONE)
private fun monthOf(day: String): String = day.take(7) + "-01"

/** First day of the school year (September) that [day] belongs to. */
private fun schoolStart(day: LocalDate): LocalDate =
    LocalDate.of(if (day.monthValue >= 9) day.year else day.year - 1, 9, 1)

private fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()
private fun JsonObject.num(key: String): Double = str(key)?.toDoubleOrNull() ?: 0.0
private fun JsonObject.flag(key: String): Boolean? = str(key)?.toBooleanStrictOrNull()
private fun JsonObject.roles(): List<String> = (this["roles"] as? JsonArray)?.map { it.text } ?: listOfNotNull(str("role"))
private fun JsonObject.kidName() = listOfNotNull(str("first_name"), str("last_name")).joinToString(" ")
private fun JsonObject.personName() = listOfNotNull(str("first_name"), str("last_name")).joinToString(" ")

/** "17:00" or an instant → "HH:MM" in the pool's zone. */
private fun clock(value: String?): String? = when {
    value == null -> null
    'T' in value -> Instant.parse(value).atZone(POOL_ZONE).toLocalTime().toString().take(5)
    else -> value.take(5)
}

/** A date and "HH:MM" in the pool's zone as an instant. */
private fun instant(date: String, time: String): String =
    LocalDate.parse(date.take(10)).atTime(LocalTime.parse(time.take(5))).atZone(POOL_ZONE).toInstant().toString()

private fun PoolBackend.staffOnly(call: PoolBackend.Call) {
    if (call.user.roles().none { it == "admin" || it == "owner" }) throw HttpError(403, "Нет доступа")
}

private fun PoolBackend.kids(): List<JsonObject> = table("athletes").filter { it.flag("archived") != true }
private fun PoolBackend.kid(id: String): JsonObject = find("athletes", id)
private fun PoolBackend.groupKids(groupId: String) = kids().filter { a -> a.list("groups").any { it.str("id") == groupId } }
private fun JsonObject.groupName(): String? = list("groups").firstOrNull()?.str("name")
private fun PoolBackend.parentOf(kid: JsonObject): JsonObject? = table("users").firstOrNull { it.str("id") == kid.str("parent_id") }

/** The plan whose price the pool sells: the first one. */
private fun PoolBackend.plan(): JsonObject? = (table("plans") + table("sec_plans")).firstOrNull()
private fun PoolBackend.price(): Double = plan()?.num("price") ?: 0.0

/** A notification into a user's feed (the common feed reads "notifications"; ids are numbers). */
private fun PoolBackend.notify(userId: String?, category: String, title: String, body: String, data: Map<String, String> = emptyMap()) {
    if (userId == null) return
    val next = (table("notifications").mapNotNull { it.str("id")?.toLongOrNull() }.maxOrNull() ?: 0) + 1
    table("notifications") += obj(
        "id" to next, "user_id" to userId, "category" to category, "title" to title, "body" to body,
        "created_at" to stamp(), "data" to data,
    )
}

/** Notifies each family once; returns how many families got it. */
private fun PoolBackend.notifyFamilies(kids: List<JsonObject>, category: String, title: String, body: String): Int {
    val parents = kids.mapNotNull { it.str("parent_id") }.distinct()
    parents.forEach { notify(it, category, title, body) }
    return parents.size
}

private fun PoolBackend.audit(call: PoolBackend.Call, action: String, title: String, subject: String?, payload: JsonObject, canUndo: Boolean) {
    insert("audit", obj(
        "created_at" to stamp(), "actor_id" to call.userId, "actor_name" to call.user.personName(), "action" to action,
        "title" to title, "subject" to subject, "payload" to payload, "can_undo" to canUndo,
    ))
}

internal fun PoolBackend.sectionsRoutes() {
    moneyRoutes()
    receiptRoutes()
    sessionRoutes()
    scheduleRoutes()
    attentionRoutes()
    eventRoutes()
    hallRoutes()
    registerRoutes()
    journalRoutes()
    consentRoutes()
    sickRoutes()
}

// ── Payments ("Оплаты") ──

private fun PoolBackend.paymentsOf(athleteId: String) = table("payments").filter { it.str("athlete_id") == athleteId }
/** Receipts: those issued here and the client side's seeded ones ("client_receipts"); a period is "YYYY-MM" or a day in it. */
private fun PoolBackend.receipts() = table("receipts") + table("client_receipts")
private fun PoolBackend.receiptOf(athleteId: String, period: String) =
    receipts().firstOrNull { it.str("athlete_id") == athleteId && it.str("period")?.take(7) == period.take(7) }
private fun PoolBackend.changeReceipt(id: String, fields: Map<String, JsonElement>) =
    update(if (table("receipts").any { it.str("id") == id }) "receipts" else "client_receipts", id, fields)

private fun PoolBackend.moneyRow(kid: JsonObject, months: List<String>): JsonObject {
    val id = kid.str("id")!!
    val paid = paymentsOf(id).groupBy { it.str("month")!! }.mapValues { (_, ps) ->
        obj("amount" to ps.sumOf { it.num("amount") }, "paid_at" to ps.last().str("paid_at"), "method" to ps.last().str("method"))
    }
    val billed = months.mapNotNull { m -> receiptOf(id, m)?.let { m to it.num("amount") } }.toMap()
    val pending = table("unmatched").filter { it.str("state") == "review" && (it["guess"] as? JsonObject)?.str("athlete_id") == id }
        .associate { monthOf(it.str("paid_on")!!) to obj("id" to it.str("id"), "amount" to it.num("amount"), "details" to it.str("details"), "paid_on" to it.str("paid_on")) }
    return obj(
        "athlete_id" to id, "athlete_name" to kid.kidName(), "account_no" to kid["account_no"], "group_name" to kid.groupName(),
        "paid" to paid, "billed" to billed, "pending" to pending, "price" to price(),
        "expected" to obj("price" to price(), "base" to price(), "first" to price()),
    )
}

private fun PoolBackend.pay(athleteId: String, month: String, amount: Double, method: String, source: String? = null): JsonObject =
    insert("payments", obj(
        "athlete_id" to athleteId, "month" to monthOf(month), "amount" to amount, "method" to method,
        "paid_at" to stamp(), "paid_on" to poolToday().toString(), "source" to source,
    ))

/** Who a statement line names: a child whose last name (and first name) stand in the text. */
private fun PoolBackend.kidIn(text: String): JsonObject? {
    val t = text.lowercase()
    return kids().filter { k -> k.str("last_name")?.lowercase()?.let { it in t } == true }
        .let { found -> found.singleOrNull() ?: found.firstOrNull { k -> k.str("first_name")?.lowercase()?.let { it in t } == true } }
}

private fun PoolBackend.moneyRoutes() {
    get("subscriptions/matrix") {
        staffOnly(this)
        val today = poolToday()
        val start = schoolStart(today)
        val from = query["from"]?.let { LocalDate.parse(monthOf(it)) } ?: start
        val months = generateSequence(from) { it.plusMonths(1) }.takeWhile { it <= today }.map { it.toString() }.toList()
        val early = table("payments").filter { it.str("month")!! < start.toString() }
        val rows = kids().map { moneyRow(it, months) }
        val thisMonth = monthOf(today.toString())
        obj(
            "months" to months, "items" to rows,
            "unpaid_now" to rows.filter { (it["paid"] as JsonObject)[thisMonth] == null }.map { it.str("athlete_id") },
            "before" to obj("count" to early.size, "amount" to early.sumOf { it.num("amount") }, "first" to early.minOfOrNull { it.str("month")!! }),
        )
    }
    get("subscriptions/unmatched") {
        obj("items" to table("unmatched").filter { it.str("state") == "unmatched" })
    }
    get("plans") { obj("items" to (table("plans") + table("sec_plans"))) }
    patch("plans/{id}/prices") {
        staffOnly(this)
        val prices = (body()["prices"] as JsonArray).map { it.text.toInt() }
        if (prices.isEmpty() || prices.any { it <= 0 }) throw HttpError(400, "Цена — положительное число")
        val name = if (table("plans").any { it.str("id") == param("id") }) "plans" else "sec_plans"
        update(name, param("id"), mapOf("price" to JsonPrimitive(prices.first().toString()),
            "family_prices" to if (prices.size > 1) prices.map { it.toDouble() }.toJson() else JsonNull))
    }
    // POST subscriptions (marking a month paid) is AdminRoutes' sale of a subscription: it writes "payments" too.
    post("subscriptions/unmark") {
        staffOnly(this)
        val b = body()
        val gone = paymentsOf(b.str("athlete_id")!!).filter { it.str("month") == monthOf(b.str("month")!!) }
        table("payments").removeAll { it in gone }
        obj("removed" to gone.size, "amount" to gone.sumOf { it.num("amount") })
    }
    post("subscriptions/unmark-month") {
        staffOnly(this)
        val month = monthOf(body().str("month")!!)
        val gone = table("payments").filter { it.str("month") == month }
        table("payments").removeAll { it in gone }
        // The statement lines of that month open again.
        table("statement_lines").removeAll { monthOf(it.str("date")!!) == month }
        obj("removed" to gone.size, "amount" to gone.sumOf { it.num("amount") })
    }
    post("subscriptions/unmatched/{id}/assign") {
        staffOnly(this)
        val u = find("unmatched", param("id"))
        val b = body()
        val kid = kid(b.str("athlete_id")!!)
        val parent = parentOf(kid)
        val payer = u.str("payer")
        // A payer who is not the child's parent is taken only once the desk confirms it.
        if (payer != null && parent?.str("last_name")?.let { payer.contains(it, ignoreCase = true) } != true && b.flag("confirm_payer") != true) {
            throw HttpError(409, "Платил не родитель: $payer", obj("reason" to "payer_not_family", "payer" to payer))
        }
        val month = monthOf(b.str("month") ?: u.str("paid_on")!!)
        pay(kid.str("id")!!, month, u.num("amount"), "transfer", "statement")
        update("unmatched", u.str("id")!!, mapOf("state" to JsonPrimitive("assigned"), "athlete_id" to JsonPrimitive(kid.str("id"))))
        obj("recorded" to true, "month" to month)
    }
    post("subscriptions/unmatched/{id}/detach") {
        staffOnly(this)
        update("unmatched", param("id"), mapOf("state" to JsonPrimitive("unmatched"), "guess" to JsonNull))
    }
    post("subscriptions/unmatched/{id}/dismiss") {
        staffOnly(this)
        update("unmatched", param("id"), mapOf("state" to JsonPrimitive("dismissed")))
    }
    post("subscriptions/statement") {
        staffOnly(this)
        // multipart/form-data: the "file" part holds lines "date;amount;purpose".
        val boundary = bodyText.substringBefore("\r\n")
        val file = bodyText.split(boundary).firstOrNull { "name=\"file\"" in it.substringBefore("\r\n\r\n") }
            ?: throw HttpError(400, "Нет файла")
        val lines = file.substringAfter("\r\n\r\n").removeSuffix("\r\n").lines().map { it.trim() }.filter { it.isNotEmpty() }
        val rows = lines.mapNotNull { line ->
            val parts = line.split(';').map { it.trim() }
            val date = parts.getOrNull(0)?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess } ?: return@mapNotNull null
            val amount = parts.getOrNull(1)?.replace(',', '.')?.toDoubleOrNull() ?: return@mapNotNull null
            val text = parts.drop(2).joinToString(";")
            if (table("statement_lines").any { it.str("line") == line }) return@mapNotNull obj("state" to "already", "date" to date, "amount" to amount, "text" to text)
            table("statement_lines") += obj("line" to line, "date" to date)
            val kid = kidIn(text)
            if (kid != null) {
                pay(kid.str("id")!!, date, amount, "transfer", "statement")
                obj("state" to "matched", "date" to date, "amount" to amount, "text" to text, "athlete_name" to kid.kidName())
            } else {
                insert("unmatched", obj("paid_on" to date, "amount" to "%.2f".format(java.util.Locale.ROOT, amount), "details" to text, "source" to "выписка", "state" to "unmatched"))
                obj("state" to "unmatched", "date" to date, "amount" to amount, "text" to text)
            }
        }
        if (rows.isEmpty()) throw HttpError(400, "В файле нет строк выписки")
        obj(
            "items" to rows.filter { it.str("state") != "already" }, "applied" to rows.count { it.str("state") == "matched" },
            "pending" to 0, "unknown" to rows.count { it.str("state") == "unmatched" }, "already" to rows.count { it.str("state") == "already" },
        )
    }
    get("subscriptions/statement/recognized") {
        val today = poolToday().toString()
        val day = query["date"] ?: today
        val found = table("payments").filter { it.str("source") == "statement" && it.str("paid_on") == day }
        val days = table("payments").filter { it.str("source") == "statement" }.mapNotNull { it.str("paid_on") }.distinct().sorted()
        obj(
            "date" to day, "today" to today, "prev" to days.lastOrNull { it < day }, "next" to days.firstOrNull { it > day && it <= today },
            "totals" to obj("count" to found.size, "amount" to found.sumOf { it.num("amount") }, "booked" to found.sumOf { it.num("amount") }),
            "items" to found.map { p ->
                obj("id" to p.str("id"), "amount" to p.num("amount"), "booked" to p.num("amount"), "paid_on" to day, "purpose" to "",
                    "via" to "statement", "via_words" to "по выписке",
                    "kids" to listOf(obj("athlete_id" to p.str("athlete_id"), "athlete_name" to kid(p.str("athlete_id")!!).kidName())))
            },
        )
    }
    get("subscriptions/overpay") {
        val athleteId = query.getValue("athlete_id")
        val period = query.getValue("period").take(7)
        val billed = receiptOf(athleteId, period)?.num("amount") ?: 0.0
        val paid = paymentsOf(athleteId).filter { it.str("month")!!.take(7) == period }.sumOf { it.num("amount") }
        val over = if (billed > 0) maxOf(0.0, paid - billed) else 0.0
        val decided = table("overpay").filter { it.str("athlete_id") == athleteId && it.str("period") == period }.sumOf { it.num("amount") }
        val debts = receipts().filter { it.str("athlete_id") == athleteId && it.str("period")!!.take(7) < period }.mapNotNull { r ->
            val p = r.str("period")!!.take(7)
            val got = paymentsOf(athleteId).filter { it.str("month")!!.take(7) == p }.sumOf { it.num("amount") }
            obj("period" to p, "billed" to r.num("amount"), "paid" to got, "owed" to r.num("amount") - got).takeIf { r.num("amount") > got }
        }
        obj("billed" to billed, "paid" to paid, "over" to over, "decided" to decided, "left" to over - decided,
            "debt_in" to debts.sumOf { it.num("owed") }, "debt_months" to debts, "ready" to true)
    }
    post("subscriptions/overpay") {
        staffOnly(this)
        val b = body()
        val period = b.str("period")!!.take(7)
        val athleteId = b.str("athlete_id")!!
        val billed = receiptOf(athleteId, period)?.num("amount") ?: 0.0
        val paid = paymentsOf(athleteId).filter { it.str("month")!!.take(7) == period }.sumOf { it.num("amount") }
        val left = paid - billed - table("overpay").filter { it.str("athlete_id") == athleteId && it.str("period") == period }.sumOf { it.num("amount") }
        if (b.num("amount") > left + 0.001) throw HttpError(400, "Лишних денег за месяц меньше: ${left.roundToInt()} ₽")
        insert("overpay", b)
        // Paying off an old month moves the money there.
        if (b.str("kind") == "debt") pay(athleteId, b.str("target_period")!! + "-01", b.num("amount"), "overpay", "overpay")
    }
    post("dashboard/remind") {
        staffOnly(this)
        val b = body()
        val today = poolToday().toString()
        var sent = 0; var already = 0; var skipped = 0
        for (id in (b["athlete_ids"] as JsonArray).map { it.text }) {
            val kid = table("athletes").firstOrNull { it.str("id") == id } ?: run { skipped++; null } ?: continue
            if (table("reminders").any { it.str("athlete_id") == id && it.str("kind") == b.str("kind") && it.str("day") == today }) { already++; continue }
            table("reminders") += obj("athlete_id" to id, "kind" to b.str("kind"), "day" to today)
            notify(kid.str("parent_id"), "payment", "Напоминание об оплате", "${kid.kidName()}: абонемент за месяц не оплачен.", mapOf("athlete_id" to id))
            sent++
        }
        obj("sent" to sent, "skipped" to skipped, "already_today" to already)
    }
}

// ── Receipts ("Квитанции") ──

private fun PoolBackend.receiptRow(kid: JsonObject, period: String): JsonObject {
    val id = kid.str("id")!!
    val r = receiptOf(id, period)
    val paid = paymentsOf(id).filter { it.str("month")!!.take(7) == period }.sumOf { it.num("amount") }
    val parent = parentOf(kid)
    return obj(
        "id" to r?.str("id"), "amount" to (r?.num("amount") ?: price()).roundToInt().toString(), "created_at" to r?.str("created_at"),
        "printed_at" to r?.str("printed_at"), "athlete_id" to id, "athlete_name" to kid.kidName(), "account_no" to kid["account_no"],
        "contact_name" to parent?.personName(), "group_name" to kid.groupName(), "paid" to paid,
        "expected" to obj("price" to price(), "base" to price(), "first" to price()),
    )
}

private fun PoolBackend.issue(kid: JsonObject, period: String): JsonObject {
    val r = insert("receipts", obj("athlete_id" to kid.str("id"), "period" to period, "amount" to price(), "created_at" to stamp()))
    notify(kid.str("parent_id"), "receipt", "Квитанция за $period", "${kid.kidName()}: ${price().roundToInt()} ₽", mapOf("athlete_id" to kid.str("id")!!))
    return r
}

private fun pdf(text: String) = PoolBackend.Bytes("application/pdf", "%PDF-1.4\n% $text\n%%EOF\n".encodeToByteArray())

private fun PoolBackend.receiptRoutes() {
    get("documents/receipts") {
        staffOnly(this)
        val period = query.getValue("period").take(7)
        obj("period" to period, "items" to kids().map { receiptRow(it, period) })
    }
    post("documents/receipts/issue") {
        staffOnly(this)
        val period = query.getValue("period").take(7)
        val one = query["athlete"]
        if (one != null) {
            val kid = kid(one)
            val had = receiptOf(one, period)
            if (had != null) notify(kid.str("parent_id"), "receipt", "Квитанция за $period", "${kid.kidName()}: ${had.num("amount").roundToInt()} ₽ (повторно)")
            else issue(kid, period)
            return@post obj("ok" to true, "issued" to if (had == null) 1 else 0, "resent" to (had != null))
        }
        val auto = table("receipts_auto").lastOrNull()
        if (auto?.flag("enabled") == false) throw HttpError(409, "Выставление квитанций приостановлено")
        val fresh = kids().filter { receiptOf(it.str("id")!!, period) == null }
        fresh.forEach { issue(it, period) }
        obj("ok" to true, "issued" to fresh.size)
    }
    patch("documents/receipts/athlete/{id}") {
        staffOnly(this)
        val period = query.getValue("period").take(7)
        val b = body()
        val amount = b.str("amount")?.toIntOrNull() ?: throw HttpError(400, "Сумма — целое число рублей")
        if (amount < 0) throw HttpError(400, "Сумма не может быть меньше нуля")
        val kid = kid(param("id"))
        val r = receiptOf(param("id"), period) ?: issue(kid, period)
        changeReceipt(r.str("id")!!, mapOf("amount" to JsonPrimitive(amount), "reason" to (b["reason"] ?: JsonNull), "fixed" to JsonPrimitive(true)))
        obj("ok" to true, "amount" to amount)
    }
    get("documents/athlete/{id}/receipt") { pdf("receipt ${param("id")}") }
    get("documents/receipts.pdf") {
        staffOnly(this)
        val period = query.getValue("period").take(7)
        val pack = receipts().filter { it.str("period")?.take(7) == period && (query["only"] != "new" || it.str("printed_at") == null) }
        if (pack.isEmpty()) throw HttpError(404, "Печатать нечего: квитанций за месяц нет")
        pack.forEach { changeReceipt(it.str("id")!!, mapOf("printed_at" to JsonPrimitive(stamp()))) }
        pdf("receipts $period: ${pack.size}, per ${query["per"]}")
    }
    get("documents/receipts/auto") {
        val s = table("receipts_auto").lastOrNull()
        obj("enabled" to (s?.flag("enabled") ?: true), "setting" to s)
    }
    post("documents/receipts/auto") {
        staffOnly(this)
        val enabled = body().flag("enabled") ?: throw HttpError(400, "Нужно enabled")
        table("receipts_auto") += obj("enabled" to enabled, "changed_by_name" to user.personName(), "changed_at" to stamp())
        obj("enabled" to enabled, "setting" to table("receipts_auto").last())
    }
}

// ── Trainings of a day ──

private fun PoolBackend.markOf(sessionId: String, athleteId: String) =
    table("marks").firstOrNull { it.str("session_id") == sessionId && it.str("athlete_id") == athleteId }

/** A session as the app reads it: instants for start and end, the day's counts. */
private fun PoolBackend.sessionOut(s: JsonObject): JsonObject {
    val date = s.str("date")!!.take(10)
    val kids = groupKids(s.str("group_id")!!)
    val marks = table("marks").filter { it.str("session_id") == s.str("id") }
    return s.with(
        "starts_at" to instant(date, clock(s.str("starts_at"))!!), "ends_at" to instant(date, clock(s.str("ends_at"))!!),
        "booked" to kids.size, "marked" to marks.count { it.str("status") != "booked" },
        "warned" to marks.count { it.str("status") == "warned" },
    )
}

private fun PoolBackend.sessionCard(s: JsonObject): JsonObject {
    val sid = s.str("id")!!
    val roster = groupKids(s.str("group_id")!!).map { k ->
        val aid = k.str("id")!!
        val m = markOf(sid, aid)
        obj(
            "booking_id" to "$sid/$aid", "kind" to "group", "status" to (m?.str("status") ?: "booked"),
            "late_minutes" to m?.get("late_minutes"), "coach_comment" to m?.str("coach_comment"), "athlete_id" to aid,
            "name" to k.kidName(), "contact_phone" to parentOf(k)?.str("phone"), "cert_valid_to" to k.str("cert_valid_to"),
            "cleared" to k["cleared"], "photo_consent" to k["photo_consent"],
            "awards" to table("awards").filter { it.str("session_id") == sid && it.str("athlete_id") == aid },
        )
    }
    return obj("session" to sessionOut(s), "roster" to roster,
        "announcements" to table("announcements").filter { it.str("session_id") == sid })
}

private fun PoolBackend.sessionRoutes() {
    get("sessions") {
        val from = query["from"] ?: "0000"
        val to = query["to"] ?: "9999"
        val everyone = query["all"] == "1" && user.roles().any { it == "admin" || it == "owner" }
        val items = table("sessions").filter { it.str("date")!!.take(10) in from..to && (everyone || it.str("coach_id") == userId) }
            .sortedBy { clock(it.str("starts_at")) }.map { sessionOut(it) }
        obj("items" to items)
    }
    get("sessions/{id}") { sessionCard(find("sessions", param("id"))) }
    post("sessions/{id}/mark") {
        val s = find("sessions", param("id"))
        if (s.str("status") == "canceled") throw HttpError(409, "Тренировка отменена — отмечать некого")
        val b = body()
        val aid = b.str("athlete_id")!!
        val kid = kid(aid)
        if (groupKids(s.str("group_id")!!).none { it.str("id") == aid }) throw HttpError(400, "Спортсмен не из этой группы")
        val old = markOf(s.str("id")!!, aid)
        val status = b.str("status")!!
        if (status == "booked") old?.let { m -> table("marks").remove(m) }
        else if (old != null) update("marks", old.str("id")!!, mapOf("status" to JsonPrimitive(status), "late_minutes" to (b["late_minutes"] ?: JsonNull)))
        else insert("marks", obj("session_id" to s.str("id"), "athlete_id" to aid, "status" to status, "kind" to "group", "late_minutes" to b["late_minutes"]))
        val paidUntil = kid.str("paid_until")
        obj("consumed" to (status == "attended"), "no_subscription" to (paidUntil == null || paidUntil < s.str("date")!!.take(10)))
    }
    post("sessions/{id}/comment") {
        val s = find("sessions", param("id"))
        val b = body()
        val aid = b.str("athlete_id")!!
        val text = b.str("text").orEmpty().trim()
        val m = markOf(s.str("id")!!, aid) ?: insert("marks", obj("session_id" to s.str("id"), "athlete_id" to aid, "status" to "booked", "kind" to "group"))
        val changed = m.str("coach_comment").orEmpty() != text
        update("marks", m.str("id")!!, mapOf("coach_comment" to if (text.isEmpty()) JsonNull else JsonPrimitive(text)))
        val notified = text.isNotEmpty() && changed
        if (notified) notify(kid(aid).str("parent_id"), "comment", "Комментарий тренера", text, mapOf("athlete_id" to aid))
        obj("ok" to true, "comment" to text.ifEmpty { null }, "changed" to changed, "notified" to notified)
    }
    post("sessions/{id}/announce") {
        val s = find("sessions", param("id"))
        val text = body().str("text").orEmpty().trim()
        if (text.isEmpty()) throw HttpError(400, "Пустое объявление")
        insert("announcements", obj("session_id" to s.str("id"), "text" to text, "created_at" to stamp()))
        notifyFamilies(groupKids(s.str("group_id")!!), "announcement", "Объявление: ${s.str("group_name")}", text)
        Unit
    }
    post("sessions/{id}/cancel") {
        staffOnly(this)
        val s = find("sessions", param("id"))
        if (s.str("status") == "canceled") throw HttpError(409, "Тренировка уже отменена")
        val reason = body().str("reason").orEmpty().trim()
        update("sessions", s.str("id")!!, mapOf("status" to JsonPrimitive("canceled"), "cancel_reason" to JsonPrimitive(reason)))
        notifyFamilies(groupKids(s.str("group_id")!!), "cancel", "Тренировка отменена", "${s.str("group_name")}, ${s.str("date")!!.take(10)}. $reason")
        audit(this, "session.cancel", "Отмена тренировки «${s.str("group_name")}»", s.str("date")!!.take(10), obj("session_id" to s.str("id")), true)
    }
    post("sessions/{id}/restore") {
        staffOnly(this)
        val s = find("sessions", param("id"))
        if (s.str("status") != "canceled") throw HttpError(409, "Тренировка не отменена")
        update("sessions", s.str("id")!!, mapOf("status" to JsonPrimitive("planned"), "cancel_reason" to JsonNull))
        obj("ok" to true, "restored" to table("marks").count { it.str("session_id") == s.str("id") })
    }
    post("sessions/{id}/move") {
        staffOnly(this)
        val s = find("sessions", param("id"))
        val b = body()
        val at = Instant.parse(b.str("starts_at")!!).atZone(POOL_ZONE)
        val length = java.time.Duration.between(LocalTime.parse(clock(s.str("starts_at"))), LocalTime.parse(clock(s.str("ends_at"))))
        val from = instant(s.str("date")!!, clock(s.str("starts_at"))!!)
        update("sessions", s.str("id")!!, mapOf(
            "date" to JsonPrimitive(at.toLocalDate().toString()), "starts_at" to JsonPrimitive(at.toLocalTime().toString().take(5)),
            "ends_at" to JsonPrimitive(at.toLocalTime().plus(length).toString().take(5)), "moved_from" to JsonPrimitive(from),
            "move_reason" to (b["reason"] ?: JsonNull),
        ))
        val notified = notifyFamilies(groupKids(s.str("group_id")!!), "move", "Тренировка перенесена", "${s.str("group_name")}: ${at.toLocalDate()} ${at.toLocalTime()}")
        audit(this, "session.move", "Перенос тренировки «${s.str("group_name")}»", s.str("date")!!.take(10),
            obj("session_id" to s.str("id"), "date" to s.str("date"), "starts_at" to s.str("starts_at"), "ends_at" to s.str("ends_at")), true)
        obj("ok" to true, "notified" to notified, "lane" to s["lane"])
    }
    post("awards") {
        val b = body()
        kid(b.str("athlete_id")!!)
        val sid = b.str("session_id")
        if (sid != null && table("awards").any { it.str("session_id") == sid && it.str("athlete_id") == b.str("athlete_id") && it.str("kind") == b.str("kind") })
            throw HttpError(409, "Эта награда за тренировку уже выдана")
        insert("awards", b.with("given_at" to stamp(), "given_by" to userId))
    }
    delete("awards/{id}") {
        val a = find("awards", param("id"))
        if (a.flag("spent") == true) throw HttpError(409, "Награду уже обменяли — снять нельзя")
        remove("awards", param("id"))
        Unit
    }
}

// ── Pool schedule grid and the week ──

private fun PoolBackend.coachOf(id: String?): JsonObject? = table("users").firstOrNull { it.str("id") == id }

private fun PoolBackend.scheduleItems(): List<JsonObject> = table("groups").filter { it.flag("active") != false }.flatMap { g ->
    val coach = coachOf(g.str("coach_id"))
    g.list("slots").map { slot ->
        val start = LocalTime.parse(slot.str("start_time")!!.take(5))
        obj(
            "slot_id" to slot.str("id"), "weekday" to slot["weekday"], "start_time" to start.toString(),
            "end_time" to start.plusMinutes(slot.str("duration_min")?.toLong() ?: 45).toString(), "lane" to slot["lane"],
            "group_id" to g.str("id"), "group_name" to g.str("name"), "coach_last_name" to coach?.str("last_name"),
            "coach_name" to coach?.personName(),
        )
    }
}

private const val POOL_LANES = 4

private fun PoolBackend.scheduleRoutes() {
    get("dashboard/pool-schedule") { obj("items" to scheduleItems(), "lanes" to POOL_LANES) }
    get("dashboard/pool-schedule.pdf") { pdf("pool schedule: ${scheduleItems().size} slots") }
    patch("groups/{id}") {
        staffOnly(this)
        val b = body()
        val g = find("groups", param("id"))
        val fields = b.toMutableMap()
        b.str("coach_id")?.let { cid ->
            val coach = coachOf(cid)?.takeIf { "coach" in it.roles() } ?: throw HttpError(400, "Такого тренера нет")
            fields["coach_name"] = JsonPrimitive(coach.personName())
            // The group's coming trainings go to the new coach.
            table("sessions").filter { it.str("group_id") == g.str("id") && it.str("date")!!.take(10) >= poolToday().toString() }
                .forEach { update("sessions", it.str("id")!!, mapOf("coach_id" to JsonPrimitive(cid), "coach_name" to JsonPrimitive(coach.personName()))) }
        }
        update("groups", g.str("id")!!, fields)
    }
    post("groups/{id}/slots") {
        staffOnly(this)
        val g = find("groups", param("id"))
        val b = body()
        val weekday = b.str("weekday")!!.toInt()
        val start = LocalTime.parse(b.str("start_time")!!.take(5))
        val minutes = b.str("duration_min")?.toLong() ?: 45
        val asked = b.str("lane")?.toIntOrNull() ?: 1
        val busy = scheduleItems().filter {
            it.str("weekday") == weekday.toString() &&
                LocalTime.parse(it.str("start_time")) < start.plusMinutes(minutes) && LocalTime.parse(it.str("end_time")) > start
        }.mapNotNull { it.str("lane")?.toIntOrNull() }.toSet()
        // A taken lane is shared only when asked; otherwise the group goes to the nearest free lane.
        val lane = if (asked !in busy || b.flag("share") == true) asked
            else (1..POOL_LANES).filter { it !in busy }.minByOrNull { kotlin.math.abs(it - asked) } ?: throw HttpError(409, "В этот час все дорожки заняты")
        val slot = obj("id" to newId(), "weekday" to weekday, "start_time" to start.toString(), "duration_min" to minutes, "lane" to lane)
        update("groups", g.str("id")!!, mapOf("slots" to JsonArray(g.list("slots") + slot)))
        // Trainings for the next two weeks appear in the calendar.
        val today = poolToday()
        val days = (0L until 14L).map { today.plusDays(it) }.filter { it.dayOfWeek.value == weekday }
        days.forEach { d ->
            insert("sessions", obj(
                "date" to d.toString(), "starts_at" to start.toString(), "ends_at" to start.plusMinutes(minutes).toString(), "lane" to lane,
                "capacity" to g["capacity"], "status" to "planned", "group_id" to g.str("id"), "group_name" to g.str("name"),
                "coach_name" to g.str("coach_name"), "coach_id" to g.str("coach_id"), "slot_id" to slot.str("id"),
            ))
        }
        obj("id" to slot.str("id"), "sessions_created" to days.size, "lane" to lane, "lane_changed" to (lane != asked))
    }
    delete("groups/slots/{id}") {
        staffOnly(this)
        val g = table("groups").firstOrNull { gr -> gr.list("slots").any { it.str("id") == param("id") } } ?: throw HttpError(404, "Нет такого занятия")
        update("groups", g.str("id")!!, mapOf("slots" to JsonArray(g.list("slots").filter { it.str("id") != param("id") })))
        val gone = table("sessions").filter { it.str("slot_id") == param("id") && it.str("date")!!.take(10) >= poolToday().toString() }
        table("sessions").removeAll { it in gone }
        obj("ok" to true, "sessions_removed" to gone.size,
            "notified" to if (gone.isEmpty()) 0 else notifyFamilies(groupKids(g.str("id")!!), "schedule", "Тренировка убрана", g.str("name")!!))
    }
    get("dashboard/pool-schedule/week") {
        val day = query["from"]?.let { LocalDate.parse(it.take(10)) } ?: poolToday()
        val monday = day.minusDays(day.dayOfWeek.value - 1L)
        val days = (0L until 7L).map { monday.plusDays(it) }
        val items = table("sessions").filter { LocalDate.parse(it.str("date")!!.take(10)) in days }.map { s ->
            val out = sessionOut(s)
            val date = s.str("date")!!.take(10)
            val coach = coachOf(s.str("coach_id"))
            obj(
                "session_id" to s.str("id"), "slot_id" to s.str("slot_id"), "date" to date, "weekday" to LocalDate.parse(date).dayOfWeek.value,
                "start_time" to clock(s.str("starts_at")), "end_time" to clock(s.str("ends_at")), "starts_at" to out.str("starts_at"),
                "ends_at" to out.str("ends_at"), "lane" to s["lane"], "status" to s.str("status"), "cancel_reason" to s.str("cancel_reason"),
                "capacity" to s["capacity"], "booked" to out["booked"], "group_id" to s.str("group_id"), "group_name" to s.str("group_name"),
                "coach_id" to s.str("coach_id"), "coach_last_name" to coach?.str("last_name"), "coach_name" to s.str("coach_name"),
                "moved_from" to s.str("moved_from"), "moved_from_label" to s.str("moved_from")?.let { clock(it) }, "move_reason" to s.str("move_reason"),
            )
        }
        obj(
            "from" to days.first().toString(), "to" to days.last().toString(), "today" to poolToday().toString(),
            "horizon_to" to poolToday().plusDays(14).toString(), "lanes" to POOL_LANES,
            "days" to days.map { obj("date" to it.toString(), "weekday" to it.dayOfWeek.value) }, "items" to items,
            // Trainings moved from this week: each also shows where it left.
            "moved_away" to table("sessions").filter { s -> s.str("moved_from")?.let { Instant.parse(it).atZone(POOL_ZONE).toLocalDate() in days } == true }.map { s ->
                val from = Instant.parse(s.str("moved_from")!!).atZone(POOL_ZONE)
                obj(
                    "session_id" to s.str("id"), "group_id" to s.str("group_id"), "group_name" to s.str("group_name"), "lane" to s["lane"],
                    "date" to from.toLocalDate().toString(), "weekday" to from.dayOfWeek.value, "start_time" to clock(s.str("moved_from")),
                    "moved_to_date" to s.str("date")!!.take(10), "moved_to_label" to clock(s.str("starts_at")), "move_reason" to s.str("move_reason"),
                )
            },
        )
    }
}

// ── Calls to make ("На обзвон") and broadcast ──

private fun PoolBackend.attentionRoutes() {
    fun handled(kind: String, id: String) = table("attention_handled").any { it.str("kind") == kind && it.str("athlete_id") == id }
    get("dashboard/attention") {
        staffOnly(this)
        val today = poolToday()
        val overdue = kids().filter { k -> k.str("paid_until")?.let { LocalDate.parse(it) < today } != false && !handled("overdue", k.str("id")!!) }
        // Quiet: no visit marked in the last three weeks.
        val quiet = kids().filter { k ->
            val last = table("marks").filter { it.str("athlete_id") == k.str("id") && it.str("status") == "attended" }
                .mapNotNull { m -> table("sessions").firstOrNull { it.str("id") == m.str("session_id") }?.str("date")?.take(10) }.maxOrNull()
            (last == null || LocalDate.parse(last) < today.minusDays(21)) && !handled("quiet", k.str("id")!!)
        }
        obj(
            "overdue" to overdue.map { k ->
                obj("athlete_id" to k.str("id"), "athlete_name" to k.kidName(), "phone" to parentOf(k)?.str("phone").orEmpty(),
                    "contact_name" to parentOf(k)?.personName(), "expired_on" to k.str("paid_until"))
            },
            "quiet" to quiet.map { k ->
                obj("athlete_id" to k.str("id"), "athlete_name" to k.kidName(), "phone" to parentOf(k)?.str("phone").orEmpty())
            },
        )
    }
    post("dashboard/attention/handled") {
        staffOnly(this)
        val b = body()
        val kind = b.str("kind")!!
        if (kind !in setOf("overdue", "quiet")) throw HttpError(400, "Неизвестный список")
        val ids = (b["athlete_ids"] as JsonArray).map { it.text }
        ids.forEach { table("attention_handled") += obj("kind" to kind, "athlete_id" to it, "at" to stamp()) }
        obj("ok" to true, "marked" to ids.size)
    }
    post("messages") {
        staffOnly(this)
        val b = body()
        val text = b.str("text").orEmpty().trim()
        if (text.isEmpty()) throw HttpError(400, "Пустое сообщение")
        // To one family (target "client"): into the parent's thread with the pool, which the parent reads in «Чаты».
        b.str("athlete_id")?.let { id ->
            insert("chat_messages", obj("client_id" to kid(id).str("parent_id"), "body" to text, "from_staff" to true, "author" to userId,
                "author_name" to user.personName(), "created_at" to Instant.now().toString()))
            return@post obj("ok" to true, "sent" to 1)
        }
        val ids = (b["athlete_ids"] as? JsonArray)?.map { it.text }.orEmpty()
        val sent = notifyFamilies(ids.map { kid(it) }, "message", "Сообщение от бассейна", text)
        insert("broadcasts", obj("athlete_ids" to ids, "text" to text, "sent" to sent, "by" to userId, "at" to stamp()))
        obj("ok" to true, "sent" to sent)
    }
}

// ── Events ("Мероприятия") ──

/** An event: one made here or a seeded one of the client side ("client_events"). */
private fun PoolBackend.eventOf(id: String): JsonObject =
    (table("events") + table("client_events")).firstOrNull { it.str("id") == id } ?: throw HttpError(404, "Не найдено")

private fun PoolBackend.eventOut(e: JsonObject): JsonObject {
    val members = table("event_signups").filter { it.str("event_id") == e.str("id") }
    return e.with("signed" to members.size, "paid" to members.count { it.str("paid_at") != null })
}

private fun PoolBackend.eventRoutes() {
    // GET events (the list) and the signups are the client side's routes: they read "events" and "event_signups";
    // staff signups are handed to staffSignup/staffSignout below.
    post("events") {
        staffOnly(this)
        val b = body()
        if (b.str("title").orEmpty().trim().length < 2) throw HttpError(400, "Название — хотя бы две буквы")
        val price = b.str("price")?.toIntOrNull() ?: 0
        if (price > 0 && (b["pay_modes"] as? JsonArray).isNullOrEmpty()) throw HttpError(400, "Выберите форму оплаты")
        val e = insert("events", b.with("price" to "$price.00", "active" to (b.flag("active") ?: true), "on_site" to (b.flag("on_site") ?: false)))
        val families = table("users").filter { it.str("role") == "client" }
        families.forEach { notify(it.str("id"), "event", "Объявлена запись на новое мероприятие", e.str("title")!!, mapOf("event_id" to e.str("id")!!)) }
        obj("id" to e.str("id"), "announced" to families.size)
    }
    patch("events/{id}") {
        staffOnly(this)
        val e = find("events", param("id"))
        val b = body()
        val fields = b.toMutableMap()
        b.str("price")?.toIntOrNull()?.let { fields["price"] = JsonPrimitive("$it.00") }
        // An empty cover id drops the cover.
        if (b.str("cover_id") == "") fields["cover_id"] = JsonNull
        update("events", e.str("id")!!, fields)
    }
    delete("events/{id}") {
        staffOnly(this)
        val e = find("events", param("id"))
        val members = table("event_signups").filter { it.str("event_id") == e.str("id") }
        members.forEach { m -> notify(kid(m.str("athlete_id")!!).str("parent_id"), "event", "Мероприятие отменено", e.str("title")!!) }
        table("event_signups").removeAll { it in members }
        remove("events", e.str("id")!!)
        Unit
    }
    get("events/{id}") {
        val e = eventOf(param("id"))
        obj("event" to eventOut(e), "items" to table("event_signups").filter { it.str("event_id") == e.str("id") }
            .map { it.with("athlete_name" to (it.str("athlete_name") ?: it.str("name"))) })
    }
    fun PoolBackend.Call.member(): JsonObject =
        table("event_signups").firstOrNull { it.str("event_id") == param("id") && it.str("athlete_id") == param("athleteId") }
            ?: throw HttpError(404, "Ребёнок не записан")
    post("events/{id}/paid/{athleteId}") {
        staffOnly(this)
        val m = member()
        if (m.str("paid_at") != null) throw HttpError(409, "Оплата уже отмечена")
        update("event_signups", m.str("id")!!, mapOf("paid_at" to JsonPrimitive(stamp()), "paid_amount" to JsonPrimitive(eventOf(param("id")).str("price"))))
    }
    delete("events/{id}/paid/{athleteId}") {
        staffOnly(this)
        update("event_signups", member().str("id")!!, mapOf("paid_at" to JsonNull, "paid_amount" to JsonNull))
    }
    get("events/{id}/receipts.pdf") {
        val e = eventOf(param("id"))
        val members = table("event_signups").filter { it.str("event_id") == e.str("id") && (query["athlete"] == null || it.str("athlete_id") == query["athlete"]) }
        if (members.isEmpty()) throw HttpError(404, "Квитанций нет: никто не записан")
        pdf("event ${e.str("title")}: ${members.joinToString { it.str("athlete_id")!! }}")
    }
}

/** The desk signs a child up for an event (the client side's POST events/{id}/signup hands staff calls here). */
internal fun PoolBackend.staffSignup(call: PoolBackend.Call): JsonObject {
    staffOnly(call)
    val e = eventOf(call.param("id"))
    if (e.flag("active") == false) throw HttpError(409, "Запись закрыта")
    val kid = kid(call.body().str("athlete_id")!!)
    if (table("event_signups").any { it.str("event_id") == e.str("id") && it.str("athlete_id") == kid.str("id") })
        throw HttpError(409, "${kid.kidName()} уже записан")
    val parent = parentOf(kid)
    return insert("event_signups", obj(
        "event_id" to e.str("id"), "athlete_id" to kid.str("id"), "name" to kid.kidName(), "athlete_name" to kid.kidName(),
        "group_name" to kid.groupName(), "contact_name" to parent?.personName(), "contact_phone" to parent?.str("phone"),
        "added_by" to call.user.personName(), "created_at" to stamp(),
    ))
}

/** The desk takes a child off an event, paid or not (the client side's DELETE hands staff calls here). */
internal fun PoolBackend.staffSignout(call: PoolBackend.Call) {
    staffOnly(call)
    if (!table("event_signups").removeAll { it.str("event_id") == call.param("id") && it.str("athlete_id") == call.param("athleteId") })
        throw HttpError(404, "Ребёнок не записан")
}

// ── Hall of fame ("Зал славы") ──

private fun season(day: LocalDate = poolToday()): String = schoolStart(day).year.let { "$it/${(it + 1) % 100}" }

private fun PoolBackend.hallRoutes() {
    fun nominations() = table("hall_nominations").sortedBy { it.str("sort")?.toIntOrNull() ?: 0 }
    // GET hall (the season's titles) is the client side's route: it reads "hall" and "client_hall".
    get("hall/nominations") { obj("items" to nominations(), "rules" to table("hall_rules")) }
    post("hall/nominations") {
        staffOnly(this)
        val b = body()
        val title = b.str("title").orEmpty().trim()
        if (title.isEmpty()) throw HttpError(400, "Нужно название")
        if (nominations().any { it.str("title").equals(title, ignoreCase = true) }) throw HttpError(409, "Такая номинация уже есть")
        if (table("hall_rules").none { it.str("id") == b.str("rule") }) throw HttpError(400, "Неизвестное правило отбора")
        insert("hall_nominations", b.with("code" to "n-" + newId().take(8), "sort" to nominations().size + 1))
    }
    patch("hall/nominations/{id}") { staffOnly(this); update("hall_nominations", param("id"), body()) }
    delete("hall/nominations/{id}") { staffOnly(this); remove("hall_nominations", param("id")); Unit }
    get("hall/candidates") {
        val s = query["season"] ?: season()
        val lists = nominations().filter { query["nomination"] == null || it.str("code") == query["nomination"] }.map { n ->
            val rule = table("hall_rules").firstOrNull { it.str("id") == n.str("rule") }
            val cands = kids().map { k ->
                // "Был": trainings attended this season; the metric is the rule's count (attendance or awards).
                val visits = table("marks").count { m -> m.str("athlete_id") == k.str("id") && m.str("status") == "attended" }
                val metric = when (rule?.str("metric")) {
                    "awards" -> table("awards").count { it.str("athlete_id") == k.str("id") }
                    else -> visits
                }
                obj("athlete_id" to k.str("id"), "athlete_name" to k.kidName(), "group_name" to k.groupName(), "been" to visits, "metric" to metric)
            }.filter { n.str("rule") == "manual" || it.num("metric") > 0 }.sortedByDescending { it.num("metric") }
            obj("nomination" to n.str("code"), "title" to n.str("title"), "about" to n.str("about"), "rule" to n.str("rule"),
                "rule_title" to rule?.str("title"), "metric_title" to rule?.str("metric_title"), "candidates" to cands)
        }
        obj("season" to s, "items" to lists)
    }
    post("hall") {
        staffOnly(this)
        val b = body()
        val kid = kid(b.str("athlete_id")!!)
        if ((table("hall") + table("client_hall")).any { it.str("athlete_id") == kid.str("id") && it.str("nomination") == b.str("nomination") && it.str("season") == b.str("season") })
            throw HttpError(409, "${kid.kidName()} уже носит это звание в сезоне ${b.str("season")}")
        insert("hall", b.with("athlete_name" to kid.kidName(), "group_name" to kid.groupName()))
    }
    delete("hall/{id}") {
        staffOnly(this)
        if (!remove("hall", param("id")) && !remove("client_hall", param("id"))) throw HttpError(404, "Звания нет")
    }
    get("hall/export.csv") {
        val s = query["season"] ?: season()
        val csv = buildString {
            append("Сезон;Номинация;Звание;Ребёнок;Группа\n")
            (table("hall") + table("client_hall")).filter { it.str("season") == s }.forEach {
                append(listOf(s, it.str("nomination"), it.str("title"), it.str("athlete_name"), it.str("group_name").orEmpty()).joinToString(";")).append('\n')
            }
        }
        PoolBackend.Bytes("text/csv; charset=utf-8", csv.encodeToByteArray())
    }
}

// ── Month register ("Ведомость за месяц") ──

private fun PoolBackend.registerRoutes() {
    get("groups/{id}/register") {
        val g = find("groups", param("id"))
        val from = query.getValue("from")
        val to = query.getValue("to")
        val sessions = table("sessions").filter { it.str("group_id") == g.str("id") && it.str("date")!!.take(10) in from..to }
            .sortedBy { it.str("date") }
        val ids = sessions.map { it.str("id") }.toSet()
        obj(
            "group" to obj("id" to g.str("id"), "name" to g.str("name")), "from" to from, "to" to to,
            "sessions" to sessions.map { s ->
                obj("id" to s.str("id"), "date" to s.str("date")!!.take(10), "starts_at" to sessionOut(s).str("starts_at"),
                    "status" to s.str("status"), "coach_name" to s.str("coach_name"))
            },
            "athletes" to groupKids(g.str("id")!!).map { obj("id" to it.str("id"), "name" to it.kidName()) },
            "marks" to table("marks").filter { it.str("session_id") in ids && it.str("status") != "booked" }.map {
                obj("athlete_id" to it.str("athlete_id"), "session_id" to it.str("session_id"), "status" to it.str("status"),
                    "kind" to (it.str("kind") ?: "group"), "coach_comment" to it.str("coach_comment"), "late_minutes" to it["late_minutes"])
            },
        )
    }
}

// ── Action journal with undo ──

private fun PoolBackend.journalRoutes() {
    get("audit") {
        staffOnly(this)
        val staffIds = table("users").filter { u -> u.roles().any { it != "client" } }.mapNotNull { it.str("id") }.toSet()
        val q = query["q"].orEmpty().trim()
        val items = table("audit").filter { e ->
            val byStaff = e.str("actor_id") in staffIds
            (if (query["who"] == "clients") !byStaff else byStaff) &&
                (query["only"] != "undoable" || (e.flag("can_undo") == true && e.str("undone_at") == null)) &&
                (q.isEmpty() || e.str("actor_name").orEmpty().contains(q, ignoreCase = true))
        }.sortedByDescending { it.str("created_at") }.take(query["limit"]?.toIntOrNull() ?: 100)
        obj("items" to items.map { if (it.str("undone_at") != null) it.with("can_undo" to false) else it })
    }
    post("audit/{id}/undo") {
        staffOnly(this)
        val e = find("audit", param("id"))
        if (e.flag("can_undo") != true || e.str("undone_at") != null) throw HttpError(409, "Это действие уже не вернуть")
        val p = e["payload"] as JsonObject
        val sid = p.str("session_id")!!
        val s = find("sessions", sid)
        val message = when (e.str("action")) {
            "session.cancel" -> {
                update("sessions", sid, mapOf("status" to JsonPrimitive("planned"), "cancel_reason" to JsonNull))
                notifyFamilies(groupKids(s.str("group_id")!!), "cancel", "Тренировка снова в расписании", "${s.str("group_name")}, ${s.str("date")!!.take(10)}")
                "Тренировка снова в расписании"
            }
            "session.move" -> {
                update("sessions", sid, mapOf("date" to p["date"]!!, "starts_at" to p["starts_at"]!!, "ends_at" to p["ends_at"]!!,
                    "moved_from" to JsonNull, "move_reason" to JsonNull))
                "Тренировка вернулась на прежнее время"
            }
            else -> throw HttpError(409, "Это действие не отменяется")
        }
        update("audit", e.str("id")!!, mapOf("undone_at" to JsonPrimitive(stamp()), "undone_name" to JsonPrimitive(user.personName())))
        obj("ok" to true, "message" to message)
    }
}

// ── Photo-consent list ──

private fun PoolBackend.consentRoutes() {
    get("photo-consent") {
        staffOnly(this)
        fun answer(k: JsonObject) = when (k.flag("photo_consent")) { true -> "allowed"; false -> "refused"; null -> "unasked" }
        val all = kids()
        val families = all.groupBy { it.str("parent_id") }
        val items = all.filter { answer(it) == (query["state"] ?: "allowed") }.map { k ->
            val parent = parentOf(k)
            obj("id" to k.str("id"), "name" to k.kidName(), "group_name" to k.groupName(), "parent" to parent?.personName(),
                "phone" to parent?.str("phone"), "answered_at" to k.str("photo_consent_at"), "source" to k.str("photo_consent_source"))
        }
        obj("items" to items, "totals" to obj(
            "allowed" to all.count { answer(it) == "allowed" }, "refused" to all.count { answer(it) == "refused" },
            "unasked" to all.count { answer(it) == "unasked" }, "families" to families.size,
            "answered" to families.count { (_, ks) -> ks.any { answer(it) != "unasked" } },
        ))
    }
}

// ── Sick-leave restorations ──

private fun PoolBackend.sickRoutes() {
    get("certificates/sick-decisions") {
        staffOnly(this)
        val today = poolToday()
        val (from, to, label) = when (query["period"]) {
            "month" -> Triple(today.withDayOfMonth(1), today, today.month.toString())
            "prev_month" -> today.minusMonths(1).withDayOfMonth(1).let { Triple(it, it.plusMonths(1).minusDays(1), it.month.toString()) }
            else -> schoolStart(today).let { Triple(it, it.plusYears(1).minusDays(1), season(today)) }
        }
        val groupId = query["group_id"]
        val rows = table("restorations").filter { r ->
            LocalDate.parse(r.str("missed_on")!!) in from..to && (groupId == null || r.str("group_id") == groupId)
        }
        fun sum(list: List<JsonObject>, extra: Map<String, Any?> = emptyMap()): JsonObject {
            fun count(state: String) = list.count { it.str("state") == state }
            val free = list.filter { it.str("state") == "free" }
            return obj(
                "issued" to list.size, "granted" to list.size, "worked_off" to count("worked_off"), "booked" to count("booked"),
                "free" to free.size, "free_until" to free.mapNotNull { it.str("free_until") }.maxOrNull(), "burned" to count("burned"),
                "expired" to count("burned"), "to_recalc" to count("to_recalc"), "declined" to count("declined"),
                "withdrawn" to count("withdrawn"), "kids" to list.mapNotNull { it.str("athlete_id") }.distinct().size,
                *extra.toList().toTypedArray(),
            )
        }
        val groups = table("groups")
        obj(
            "period" to obj("from" to from.toString(), "to" to to.toString(), "label" to label), "group_id" to groupId,
            "groups" to groups.map { obj("id" to it.str("id"), "name" to it.str("name"), "active" to (it.flag("active") ?: true)) },
            "restorations" to obj(
                "total" to sum(rows),
                "items" to rows.groupBy { it.str("athlete_id")!! }.map { (aid, list) ->
                    val k = kid(aid)
                    val gs = list.mapNotNull { r -> groups.firstOrNull { it.str("id") == r.str("group_id") } }.distinct()
                    sum(list, mapOf("athlete_id" to aid, "athlete_name" to k.kidName(), "group_name" to k.groupName(),
                        "sick_groups" to gs.map { it.str("name") }, "sick_group_ids" to gs.map { it.str("id") },
                        "first_at" to list.minOf { it.str("missed_on")!! }, "last_at" to list.maxOf { it.str("missed_on")!! }))
                },
                "by_group" to rows.groupBy { it.str("group_id")!! }.map { (gid, list) ->
                    sum(list, mapOf("group_id" to gid, "group_name" to groups.firstOrNull { it.str("id") == gid }?.str("name")))
                },
                "by_month" to rows.groupBy { it.str("missed_on")!!.take(7) }.toSortedMap().map { (m, list) -> sum(list, mapOf("month" to m)) },
            ),
            "queue" to table("certificates").filter { it.str("kind") == "sick_leave" && it.str("status") == "pending" }.let { q ->
                // Тренировки групп ребёнка в днях болезни каждой справки, как их считает проверка справки.
                obj("certificates" to q.size, "lessons" to q.sumOf { sickSessions(it).size }, "kids" to q.mapNotNull { it.str("athlete_id") }.distinct().size)
            },
        )
    }
}
