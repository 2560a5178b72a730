// Stand-in backend: routes of support inbox, accountant, search; file uploads (POST files).
// Support threads are the records of "support_messages" (client_id, body, from_staff, author_name,
// created_at, attachment_id …), grouped by client_id; a thread's status lives in "support_status"
// (id = client_id). Search answers are computed from users, athletes, groups and "search_tabs".
package ru.pelvovan.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import java.time.Instant
import java.util.Base64

private fun now() = Instant.now().toString()

private fun JsonObject.fullName() = listOfNotNull(str("last_name"), str("first_name")).joinToString(" ")

private fun JsonObject.roles() = (this["roles"] as? JsonArray)?.map { it.text } ?: listOfNotNull(str("role"))

private fun PoolBackend.kidsOf(userId: String) = table("athletes").filter { it.str("parent_id") == userId }

private fun PoolBackend.supportThread(clientId: String): JsonObject {
    val msgs = table("support_messages").filter { it.str("client_id") == clientId }
    val user = table("users").firstOrNull { it.str("id") == clientId }
    val status = table("support_status").firstOrNull { it.str("id") == clientId }
    val last = msgs.lastOrNull()
    val waiting = msgs.takeLastWhile { it.str("from_staff") != "true" }.size
    return obj(
        "client_id" to clientId, "name" to user?.fullName(), "phone" to user?.str("phone"), "role" to user?.str("role"),
        "kids" to kidsOf(clientId).map { obj("name" to it.str("first_name")) },
        "last_body" to last?.str("body"), "last_from_staff" to (last?.str("from_staff") == "true"),
        "last_at" to last?.str("created_at"), "waiting" to waiting,
        "status" to (status?.str("status") ?: "new"), "status_at" to status?.str("status_at"),
        "taken_by_name" to status?.str("taken_by_name"),
    )
}

/** A staff message into [clientId]'s support thread. */
private fun PoolBackend.Call.staffMessage(clientId: String, text: String, attachment: String? = null) =
    backend.insert("support_messages", obj(
        "client_id" to clientId, "body" to text, "from_staff" to true, "author_name" to user.fullName(),
        "created_at" to now(), "attachment_id" to attachment,
    ))

/** Sets the status record of [clientId]'s thread. */
private fun PoolBackend.setStatus(clientId: String, record: JsonObject) {
    if (table("support_status").any { it.str("id") == clientId }) update("support_status", clientId, record)
    else insert("support_status", record.with("id" to clientId))
}

/** A family's questions handed to support from a chat with the pool or the coach: into the family's thread, which goes back to the requests («Заявка»). */
internal fun PoolBackend.toSupport(clientId: String, questions: List<JsonObject>) {
    val client = find("users", clientId)
    questions.forEach { m ->
        insert("support_messages", obj("client_id" to clientId, "body" to m.str("body"), "from_staff" to false, "author_name" to client.fullName(),
            "attachment_id" to m.str("attachment_id"), "created_at" to now()))
    }
    val record = obj("status" to "new", "status_at" to now(), "taken_by_name" to null)
    setStatus(clientId, record)
}

internal fun PoolBackend.supportRoutes() {
    get("chat/support/threads") {
        val ids = table("support_messages").mapNotNull { it.str("client_id") }.distinct()
        val threads = ids.map { supportThread(it) }.sortedByDescending { it.str("last_at") }
        obj("items" to threads, "waiting_total" to threads.sumOf { it.str("waiting")!!.toInt() })
    }
    get("chat/support/waiting") {
        val ids = table("support_messages").mapNotNull { it.str("client_id") }.distinct()
        obj("count" to ids.count { supportThread(it).str("waiting") != "0" })
    }
    get("chat/support/recipients") {
        val others = table("users").filter { it.str("id") != userId }
        fun people(role: String) = others.filter { role in it.roles() }.map { obj("id" to it.str("id"), "name" to it.fullName()) }
        val families = table("users").count { it.str("role") == "client" && kidsOf(it.str("id")!!).isNotEmpty() }
        obj("coaches" to people("coach"), "admins" to people("admin"),
            "counts" to obj("coaches" to people("coach").size, "admins" to people("admin").size, "clients" to families))
    }
    post("chat/support/write") {
        val b = body()
        val text = b.str("text")?.trim().orEmpty()
        if (text.isEmpty()) throw HttpError(400, "Пустое сообщение")
        b.str("user_id")?.let { id ->
            staffMessage(id, text)
            return@post obj("name" to find("users", id).fullName(), "sent" to 1)
        }
        val to = when (b.str("to")) {
            "admins" -> table("users").filter { "admin" in it.roles() }
            "coaches" -> table("users").filter { "coach" in it.roles() }
            "clients" -> table("users").filter { it.str("role") == "client" && kidsOf(it.str("id")!!).isNotEmpty() }
            else -> throw HttpError(400, "Неизвестный адресат")
        }.filter { it.str("id") != userId }
        to.forEach { staffMessage(it.str("id")!!, text) }
        obj("sent" to to.size)
    }
    get("chat/support/{clientId}") {
        val id = param("clientId")
        val user = table("users").firstOrNull { it.str("id") == id }
        val thread = supportThread(id)
        obj(
            "items" to table("support_messages").filter { it.str("client_id") == id },
            "client" to obj(
                "name" to user?.fullName(), "phone" to user?.str("phone"), "role" to user?.str("role"),
                "kids" to thread["kids"], "forwardable" to (user?.str("role") == "client"),
            ),
            "thread" to obj("status" to thread.str("status"), "status_at" to thread.str("status_at"),
                "taken_by_name" to thread.str("taken_by_name")),
        )
    }
    post("chat/support/{clientId}") {
        val id = param("clientId")
        val b = body()
        val files = (b["attachment_ids"] as? JsonArray)?.map { it.text }.orEmpty()
        val text = b.str("text").orEmpty()
        if (text.isBlank() && files.isEmpty()) throw HttpError(400, "Пустое сообщение")
        staffMessage(id, text, files.firstOrNull())
        files.drop(1).forEach { staffMessage(id, "", it) }
        obj("ok" to true)
    }
    post("chat/support/{clientId}/status") {
        val id = param("clientId")
        val status = body().str("status")
        if (status !in setOf("new", "working", "done")) throw HttpError(400, "Неизвестный статус")
        val record = obj("status" to status, "status_at" to now(), "taken_by_name" to if (status == "new") null else user.fullName())
        setStatus(id, record)
        obj("ok" to true, "status" to status)
    }
    post("chat/support/{clientId}/forward") {
        val id = param("clientId")
        val client = find("users", id)
        if (client.str("role") != "client") throw HttpError(400, "Передать можно только вопрос семьи")
        val open = table("support_messages").filter {
            it.str("client_id") == id && it.str("from_staff") != "true" && it.str("forwarded_at") == null
        }
        // The family's questions go to the client's chat with the pool ("Чаты" → "Клиенты").
        open.forEach { m ->
            update("support_messages", m.str("id")!!, mapOf("forwarded_at" to JsonPrimitive(now()), "forwarded_to" to JsonPrimitive("admin")))
            insert("chat_messages", obj("client_id" to id, "body" to m.str("body"), "from_staff" to false,
                "author_name" to client.fullName(), "created_at" to m.str("created_at"), "context" to "support"))
        }
        val record = obj("status" to "done", "status_at" to now(), "taken_by_name" to user.fullName())
        setStatus(id, record)
        obj("ok" to true, "moved" to open.size)
    }

    post("files") {
        // multipart/form-data: the "kind" part and the "file" part (its name and type in the part headers).
        // The content is kept base64 in "data" (text files arrive intact; the body is read as UTF-8).
        val boundary = bodyText.substringBefore("\r\n")
        val parts = bodyText.split(boundary).map { it.removePrefix("\r\n").removeSuffix("\r\n") }
        fun part(name: String) = parts.firstOrNull { Regex("name=\"?$name\"?(;|\\s|$)").containsMatchIn(it.substringBefore("\r\n\r\n")) }
        val file = part("file") ?: throw HttpError(400, "Нет файла")
        val head = file.substringBefore("\r\n\r\n")
        val data = file.substringAfter("\r\n\r\n")
        val kind = part("kind")?.substringAfter("\r\n\r\n")
        val mime = Regex("Content-Type: *([^\r\n]+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1) ?: "application/octet-stream"
        val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        val bytes = data.encodeToByteArray()
        val rec = insert("files", obj("name" to name, "mime" to mime, "kind" to kind, "size" to bytes.size, "user" to userId,
            "data" to Base64.getEncoder().encodeToString(bytes)))
        obj("id" to rec.str("id"), "mime" to mime, "size" to bytes.size)
    }

    get("search") { search(query["q"].orEmpty(), query["about"], query["only"], query["limit"]?.toInt()) }
    post("search") { body().let { search(it.str("q").orEmpty(), it.str("about"), it.str("only"), it.str("limit")?.toInt()) } }
    post("search/answer") { insert("search_feedback", body().with("user" to userId)) }
}

/** A found record and the matching text. */
private fun matches(q: String, name: String, phone: String?): Boolean {
    val d = q.filter { it.isDigit() }
    if (d.length >= 3) return d in digits(phone)
    val n = name.lowercase().replace('ё', 'е')
    return q.lowercase().replace('ё', 'е').split(' ').all { it in n }
}

private fun PoolBackend.Call.search(rawQ: String, about: String?, only: String?, limit: Int?): JsonObject {
    val q = rawQ.trim().replace(Regex("\\s+"), " ")
    val role = user.str("role")
    if (q.length < 2) return obj("q" to q, "role" to role, "too_short" to true)
    val db = backend
    val staffRoles = setOf("admin", "owner", "support")
    val users = db.table("users").filter { matches(q, it.fullName(), it.str("phone")) }
    val parents = users.filter { it.str("role") == "client" }
    val byName = db.table("athletes").filter { matches(q, it.fullName(), null) }
    val athletes = byName + db.table("athletes").filter { a -> a !in byName && parents.any { it.str("id") == a.str("parent_id") } }
    fun parentHit(u: JsonObject, action: String? = null, groupId: String? = null): JsonObject {
        val kids = db.table("athletes").filter { it.str("parent_id") == u.str("id") }
        val target = if (role == "support") obj("kind" to "support", "id" to u.str("id"), "action" to action, "name" to u.fullName())
        else obj("kind" to "parent", "id" to u.str("id"), "q" to u.fullName(), "athlete_ids" to kids.map { it.str("id") },
            "action" to action, "name" to u.fullName(), "group_id" to groupId)
        return obj("id" to u.str("id"), "title" to u.fullName(), "subtitle" to kids.joinToString(", ") { it.str("first_name")!! },
            "phone" to u.str("phone"), "target" to target)
    }
    fun athleteHit(a: JsonObject) = obj(
        "id" to a.str("id"), "title" to a.fullName(),
        "subtitle" to (a["groups"] as? JsonArray)?.joinToString(", ") { (it as JsonObject).str("name")!! },
        "target" to obj("kind" to "athlete", "id" to a.str("id"), "q" to a.fullName(), "parent_id" to a.str("parent_id")),
    )
    val groups = mutableListOf<JsonObject>()
    fun group(kind: String, title: String, items: List<JsonObject>) {
        if (only != null && only != kind) return
        val max = limit ?: 3
        groups += obj("kind" to kind, "title" to title, "more" to (items.size > max), "items" to items.take(max))
    }
    when (role) {
        "admin", "owner" -> {
            group("parents", "Родители", parents.map { parentHit(it) })
            group("athletes", "Дети", athletes.map { athleteHit(it) })
            group("groups", "Группы", db.table("groups").filter { matches(q, it.str("name")!!, null) }.map {
                obj("id" to it.str("id"), "title" to it.str("name"), "subtitle" to it.str("coach_name"),
                    "target" to obj("kind" to "group", "id" to it.str("id")))
            })
            group("staff", "Сотрудники", users.filter { it.str("role") != "client" }.map {
                obj("id" to it.str("id"), "title" to it.fullName(), "phone" to it.str("phone"),
                    "target" to obj("kind" to "staff", "id" to it.str("id"), "name" to it.fullName()))
            })
        }
        "support" -> group("support", "Переписка", users.filter { it.str("id") != userId }.map { parentHit(it) })
        // The coach finds own pupils, their parents and own groups.
        "coach" -> {
            val mine = db.table("groups").filter { it.str("coach_id") == userId && it.str("active") != "false" }
            fun groupOf(a: JsonObject) = mine.firstOrNull { g -> (a["groups"] as? JsonArray).orEmpty().any { (it as JsonObject).str("id") == g.str("id") } }
            group("athletes", "Ученики", byName.filter { it.str("archived_at") == null && groupOf(it) != null }.map { a ->
                athleteHit(a).with("target" to obj("kind" to "athlete", "id" to a.str("id"), "q" to a.fullName(), "group_id" to groupOf(a)!!.str("id")))
            })
            group("parents", "Родители", parents.mapNotNull { u ->
                db.table("athletes").filter { it.str("parent_id") == u.str("id") && it.str("archived_at") == null }
                    .firstNotNullOfOrNull { groupOf(it) }?.let { parentHit(u, groupId = it.str("id")) }
            })
            group("groups", "Группы", mine.filter { matches(q, it.str("name")!!, null) }.map {
                obj("id" to it.str("id"), "title" to it.str("name"), "target" to obj("kind" to "group", "id" to it.str("id")))
            })
        }
        // The editor finds news and articles.
        "editor" -> {
            group("news", "Новости", db.table("news").filter { matches(q, it.str("title")!!, null) }.map {
                obj("id" to it.str("id"), "title" to it.str("title"), "target" to obj("kind" to "news", "id" to it.str("id")))
            })
            group("articles", "Статьи", db.table("blog_articles").filter { matches(q, it.str("title")!!, null) }.map {
                obj("id" to it.str("id"), "title" to it.str("title"), "target" to obj("kind" to "article", "id" to it.str("id")))
            })
        }
    }
    // The owner works the admin's sections too.
    val tabs = db.table("search_tabs").filter { t ->
        (t.str("role") == role || (role == "owner" && t.str("role") == "admin")) && (matches(q, t.str("title")!!, null) || t.str("words").orEmpty().split(' ').any { w -> q.lowercase() in w })
    }
    group("tabs", "Разделы", tabs.map { t ->
        obj("id" to t.str("id"), "title" to t.str("title"), "target" to obj("kind" to "tab", "tab" to t.str("tab"), "part" to t.str("part")))
    })

    // The answer card: one person read in full; several people — ask which one.
    val answers = mutableListOf<JsonObject>()
    if (role in staffRoles) {
        val people = parents + byName
        val one = about?.let { id -> (db.table("users") + db.table("athletes")).firstOrNull { it.str("id") == id } }
            ?: people.singleOrNull()
        if (one != null && one.str("parent_id") == null) {
            val kids = db.table("athletes").filter { it.str("parent_id") == one.str("id") }
            val hit = parentHit(one)
            answers += obj(
                "intent" to "person:${one.str("id")}", "topic" to "родитель", "mode" to "person", "title" to one.fullName(),
                "verdict" to if (one.str("password_is_default") == "true") "Пароль не сменён с выданного" else "Входит своим паролем",
                "tone" to if (one.str("password_is_default") == "true") "warn" else "info",
                "facts" to listOf(obj("label" to "Телефон для входа", "value" to one.str("phone").orEmpty()),
                    obj("label" to "Дети", "value" to kids.joinToString(", ") { it.fullName() })),
                "rows" to listOf(hit),
                "actions" to listOf(
                    obj("label" to "Сбросить пароль", "target" to parentHit(one, "password_reset")["target"], "primary" to true),
                    obj("label" to "Сменить номер для входа", "target" to parentHit(one, "phone_change")["target"]),
                ),
                "who" to "По карточке клиента",
            )
        } else if (one != null) {
            val parent = db.table("users").firstOrNull { it.str("id") == one.str("parent_id") }
            answers += obj(
                "intent" to "person:${one.str("id")}", "topic" to "ребёнок", "mode" to "person", "title" to one.fullName(),
                "facts" to listOfNotNull(
                    obj("label" to "Группа", "value" to (one["groups"] as? JsonArray)?.joinToString(", ") { (it as JsonObject).str("name")!! }.orEmpty()),
                    parent?.let { obj("label" to "Родитель", "value" to it.fullName()) },
                ),
                "rows" to listOfNotNull(athleteHit(one), parent?.let { parentHit(it) }),
                "who" to "По карточке ребёнка",
            )
        } else if (people.size > 1) {
            answers += obj(
                "intent" to "who:$q", "topic" to "люди", "mode" to "pick", "title" to "Про кого вы?",
                "verdict" to "Подходят ${people.size}",
                "actions" to people.map { obj("label" to it.fullName(), "target" to obj("q" to q, "about" to it.str("id"))) },
                "who" to "По базе клиентов",
            )
        }
    }
    return obj("q" to q, "role" to role, "groups" to groups, "answers" to answers)
}
