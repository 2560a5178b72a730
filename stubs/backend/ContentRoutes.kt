// Stand-in backend: routes of admin sections: chats, blog and news, pool settings and announcements, sauna.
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
import kotlinx.serialization.json.jsonPrimitive
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** The pool's time zone (the app's POOL_ZONE). */
private val POOL_ZONE: ZoneId = ZoneId.of("Asia/Tomsk")

private fun iso(t: OffsetDateTime): String = t.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
private fun nowIso(): String = iso(OffsetDateTime.now(POOL_ZONE))
private fun todayIso(): String = LocalDate.now(POOL_ZONE).toString()

/** A family's thread is sorted by its stamps, and the family's side (ClientRoutes) writes them in UTC: the pool's answers do too. */
private fun chatStamp(): String = java.time.Instant.now().toString()

/** A moment of [day] at [time] in the pool's zone, as ISO with the offset. */
private fun moment(day: String, time: String): String =
    iso(LocalDate.parse(day).atTime(java.time.LocalTime.parse(time)).atZone(POOL_ZONE).toOffsetDateTime())

private fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
private fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0
private fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.list(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()
private fun JsonObject.strings(key: String): List<String> = list(key).map { it.text }

/** Drops null fields, so the app's non-null fields with defaults keep their defaults. */
private fun clean(o: JsonObject): JsonObject = JsonObject(o.filterValues { it !is JsonNull })

private fun PoolBackend.userOrNull(id: String?): JsonObject? = table("users").firstOrNull { it.str("id") == id }

/** «Петрова Анна». */
private fun PoolBackend.fullName(id: String?): String? =
    userOrNull(id)?.let { listOfNotNull(it.str("last_name"), it.str("first_name")).joinToString(" ") }

/** «Ольга Иванова», as staff sign their messages. */
private fun PoolBackend.staffName(id: String?): String? =
    userOrNull(id)?.let { listOfNotNull(it.str("first_name"), it.str("last_name")).joinToString(" ") }

private fun athleteName(a: JsonObject) = listOfNotNull(a.str("first_name"), a.str("last_name")).joinToString(" ")

/** A stored file as the app's media item `{id, mime}`; an unknown id is refused. */
private fun PoolBackend.media(id: String): JsonObject {
    val f = table("files").firstOrNull { it.str("id") == id } ?: throw HttpError(400, "Файл не найден — загрузите его ещё раз")
    return obj("id" to id, "mime" to (f.str("mime") ?: "application/octet-stream"))
}

private fun PoolBackend.mediaList(ids: List<String>, max: Int = 10): List<JsonObject> {
    if (ids.size > max) throw HttpError(400, "Фото и видео — не больше $max")
    return ids.map { media(it) }
}

internal fun PoolBackend.contentRoutes() {
    chatRoutes()
    newsRoutes()
    blogRoutes()
    poolSettingsRoutes()
    saunaRoutes()
}

// ── Chats: families, coaches, the team; search ───────────────────────────────

private fun JsonObject.visible() = !bool("hidden")

private fun PoolBackend.clientMessages(clientId: String) =
    table("chat_messages").filter { it.str("client_id") == clientId && it.visible() }.sortedBy { it.str("created_at") }

/** Children of the family as forward targets: who, in which group, with which coach. */
private fun PoolBackend.kidTargets(clientId: String): List<JsonObject> =
    table("athletes").filter { it.str("parent_id") == clientId }.map { a ->
        val g = a.list("groups").firstOrNull()?.jsonObject
        clean(obj(
            "athlete_id" to a.str("id"), "athlete_name" to athleteName(a), "first_name" to a.str("first_name"),
            "coach_name" to g?.str("coach_name"), "group_name" to g?.str("name"), "in_group" to (g != null),
        ))
    }

private fun PoolBackend.chatRoutes() {
    get("chat/threads") {
        val byClient = table("chat_messages").filter { it.visible() }.groupBy { it.str("client_id")!! }
        val items = byClient.map { (cid, list) ->
            val sorted = list.sortedBy { it.str("created_at") }
            val last = sorted.last()
            val parent = userOrNull(cid)
            clean(obj(
                "client_id" to cid, "name" to fullName(cid), "phone" to (parent?.str("phone") ?: ""),
                "last_body" to last.str("body"), "last_from_staff" to last.bool("from_staff"), "last_at" to last.str("created_at"),
                // Waiting: the family's messages after the last staff answer.
                "waiting" to sorted.takeLastWhile { !it.bool("from_staff") }.size,
                "kids" to table("athletes").filter { it.str("parent_id") == cid }.joinToString(", ") { athleteName(it) }.ifBlank { null },
            ))
        }.sortedByDescending { it.str("last_at") }
        obj("items" to items)
    }
    get("chat/search") {
        val q = query["q"].orEmpty().trim().lowercase()
        if (q.length < 2) throw HttpError(400, "Впишите хотя бы две буквы")
        fun hit(m: JsonObject) = m.str("body").orEmpty().lowercase().contains(q)
        val office = table("chat_messages").filter { it.visible() && hit(it) }.map {
            obj("id" to it.str("id"), "kind" to "office", "client_id" to it.str("client_id"), "title" to fullName(it.str("client_id")))
        }
        val staff = table("chat_staff_messages").filter { it.visible() && hit(it) }.map {
            obj("id" to it.str("id"), "kind" to "staff", "client_id" to it.str("coach_id"), "title" to fullName(it.str("coach_id")))
        }
        // The team room is the common routes' (team_chat; team_hidden per reader).
        val hidden = table("team_hidden").filter { it.str("user_id") == userId }.map { it.str("message_id") }.toSet()
        val team = table("team_chat").filter { it.str("id") !in hidden && hit(it) }.map {
            obj("id" to it.str("id"), "kind" to "team", "client_id" to "", "title" to "Команда")
        }
        obj("items" to office + staff + team)
    }

    // Admin ↔ coach threads.
    get("chat/staff/threads") {
        val items = table("chat_staff_messages").filter { it.visible() }.groupBy { it.str("coach_id")!! }.map { (coachId, list) ->
            val sorted = list.sortedBy { it.str("created_at") }
            clean(obj(
                "coach_id" to coachId, "coach_name" to fullName(coachId), "last_body" to sorted.last().str("body"),
                "last_at" to sorted.last().str("created_at"), "waiting" to sorted.takeLastWhile { !it.bool("from_staff") }.size,
            ))
        }.sortedByDescending { it.str("last_at") }
        obj("items" to items)
    }
    get("chat/staff/{coachId}") {
        val coachId = param("coachId")
        val list = table("chat_staff_messages").filter { it.str("coach_id") == coachId }.sortedBy { it.str("created_at") }
        val shown = list.filter { it.visible() }
        shown.filter { !it.bool("from_staff") && it.str("read_at") == null }
            .forEach { update("chat_staff_messages", it.str("id")!!, mapOf("read_at" to JsonPrimitive(nowIso()))) }
        obj(
            "items" to table("chat_staff_messages").filter { it.str("coach_id") == coachId && it.visible() }.sortedBy { it.str("created_at") },
            "cleared" to (shown.size < list.size), "waiting" to shown.takeLastWhile { !it.bool("from_staff") }.size,
        )
    }
    post("chat/staff/{coachId}") {
        val coachId = param("coachId")
        if (userOrNull(coachId) == null) throw HttpError(404, "Тренер не найден")
        val text = body().str("text")?.trim().orEmpty()
        if (text.isEmpty()) throw HttpError(400, "Пустое сообщение")
        val m = insert("chat_staff_messages", obj(
            "coach_id" to coachId, "body" to text, "from_staff" to true, "author" to userId,
            "author_name" to staffName(userId), "created_at" to nowIso(),
        ))
        obj("ok" to true, "id" to m.str("id"))
    }
    delete("chat/staff/{coachId}") {
        val shown = table("chat_staff_messages").filter { it.str("coach_id") == param("coachId") && it.visible() }
        shown.forEach { update("chat_staff_messages", it.str("id")!!, mapOf("hidden" to JsonPrimitive(true))) }
        obj("ok" to true, "hidden" to shown.size)
    }

    // A family's thread; opening it marks the family's messages read.
    get("chat/{clientId}") {
        val cid = param("clientId")
        if (userOrNull(cid) == null) throw HttpError(404, "Не найдено")
        clientMessages(cid).filter { !it.bool("from_staff") && it.str("read_at") == null }
            .forEach { update("chat_messages", it.str("id")!!, mapOf("read_at" to JsonPrimitive(nowIso()))) }
        val kids = kidTargets(cid)
        obj(
            "items" to clientMessages(cid).map { JsonObject(it - "client_id" - "hidden") },
            "cleared" to table("chat_messages").any { it.str("client_id") == cid && !it.visible() },
            "coaches" to kids.filter { it.str("coach_name") != null }, "kids" to kids,
        )
    }
    post("chat/{clientId}") {
        val cid = param("clientId")
        if (userOrNull(cid) == null) throw HttpError(404, "Не найдено")
        val text = body().str("text")?.trim().orEmpty()
        if (text.isEmpty()) throw HttpError(400, "Пустое сообщение")
        val m = insert("chat_messages", obj(
            "client_id" to cid, "body" to text, "from_staff" to true, "author" to userId,
            "author_name" to staffName(userId), "created_at" to chatStamp(),
        ))
        obj("ok" to true, "id" to m.str("id"))
    }
    delete("chat/{clientId}") {
        val shown = clientMessages(param("clientId"))
        shown.forEach { update("chat_messages", it.str("id")!!, mapOf("hidden" to JsonPrimitive(true))) }
        obj("ok" to true, "hidden" to shown.size)
    }
    post("chat/{clientId}/to-support") {
        // A coach hands on one parent's question by its id (CoachRoutes).
        if (user.str("role") == "coach") return@post coachToSupport(param("clientId"))
        val cid = param("clientId")
        val open = clientMessages(cid).filter { !it.bool("from_staff") && it.str("forwarded_to") == null }
        if (open.isEmpty()) throw HttpError(400, "Передавать нечего: вопросов семьи без ответа нет")
        val at = chatStamp()
        open.forEach { update("chat_messages", it.str("id")!!, mapOf("forwarded_to" to JsonPrimitive("support"), "forwarded_at" to JsonPrimitive(at))) }
        toSupport(cid, open)
        insert("chat_messages", obj(
            "client_id" to cid, "body" to "Передали ваш вопрос в техподдержку — ответят там.", "from_staff" to true,
            "author" to userId, "author_name" to staffName(userId), "created_at" to at,
        ))
        obj("ok" to true, "moved" to open.size)
    }
    post("chat/{clientId}/to-coach") {
        val cid = param("clientId")
        val athleteId = body().str("athlete_id")
        val target = kidTargets(cid).firstOrNull { it.str("athlete_id") == athleteId } ?: throw HttpError(404, "Ребёнок не найден")
        val coach = target.str("coach_name") ?: throw HttpError(400, "У ребёнка нет тренера")
        val open = clientMessages(cid).filter { !it.bool("from_staff") && it.str("forwarded_to") == null }
        val at = chatStamp()
        open.forEach {
            update("chat_messages", it.str("id")!!, mapOf(
                "forwarded_to" to JsonPrimitive(coach), "forwarded_at" to JsonPrimitive(at), "athlete_id" to JsonPrimitive(athleteId),
            ))
            // Into the coach's thread with the child's parent (CoachRoutes' coachBranchRows), waiting for the coach.
            insert("chat", obj(
                "client_id" to cid, "kind" to "coach", "athlete_id" to athleteId, "body" to it.str("body"), "from_staff" to false,
                "author_name" to fullName(cid), "context" to "от администратора ${staffName(userId)}", "created_at" to at,
            ))
        }
        obj("ok" to true, "moved" to open.size, "coach_name" to coach)
    }
}

// ── News ─────────────────────────────────────────────────────────────────────

private fun checkNews(b: JsonObject) {
    val title = b.str("title")?.trim().orEmpty()
    if (title.length < 3 || title.length > 200) throw HttpError(400, "Заголовок — от 3 до 200 знаков")
    if (b.str("body").isNullOrBlank()) throw HttpError(400, "Напишите текст новости")
    if (b.list("image_ids").size > 15) throw HttpError(400, "В новости не больше 15 фото")
}

private fun PoolBackend.newsRoutes() {
    get("news") { obj("items" to table("news").sortedByDescending { it.str("created_at") }) }
    post("news") {
        val b = body()
        checkNews(b)
        val publish = b.bool("publish")
        val at = if (publish) nowIso() else null
        val n = insert("news", clean(obj(
            "title" to b.str("title")!!.trim(), "body" to b.str("body")!!.trim(),
            "images" to mediaList(b.strings("image_ids"), 15), "published" to publish, "published_at" to at,
            "created_at" to nowIso(), "author" to userId,
        )))
        clean(obj("id" to n.str("id"), "status" to if (publish) "published" else "draft", "published_at" to at))
    }
    patch("news/{id}") {
        val b = body()
        checkNews(b)
        find("news", param("id"))
        update("news", param("id"), mapOf(
            "title" to JsonPrimitive(b.str("title")!!.trim()), "body" to JsonPrimitive(b.str("body")!!.trim()),
            "images" to mediaList(b.strings("image_ids"), 15).toJson(),
        ))
    }
    post("news/{id}/publish") {
        val n = find("news", param("id"))
        val at = n.str("published_at")?.takeIf { n.bool("published") } ?: nowIso()
        update("news", param("id"), mapOf("published" to JsonPrimitive(true), "published_at" to JsonPrimitive(at)))
        obj("ok" to true, "published_at" to at)
    }
    post("news/{id}/unpublish") {
        find("news", param("id"))
        update("news", param("id"), mapOf("published" to JsonPrimitive(false), "published_at" to JsonNull))
    }
    delete("news/{id}") {
        val n = find("news", param("id"))
        // Its photos go with it.
        n.list("images").forEach { remove("files", it.jsonObject.str("id")!!) }
        remove("news", param("id"))
        obj("ok" to true)
    }
}

// ── Blog: articles and rubrics ───────────────────────────────────────────────

private val BLOCK_TYPES = mapOf("text" to "Текст", "list" to "Список", "image" to "Картинка")

private fun PoolBackend.rubricRow(r: JsonObject): JsonObject {
    val arts = table("blog_articles").filter { it.str("rubric_id") == r.str("id") }
    return r.with("articles" to arts.size, "published" to arts.count { it.bool("published") })
}

private fun PoolBackend.rubricsList(all: Boolean): JsonObject {
    val (active, gone) = table("blog_rubrics").sortedBy { it.int("sort") }.partition { it.bool("active") }
    return obj("items" to (active + if (all) gone else emptyList()).map { rubricRow(it) })
}

private fun PoolBackend.articleRow(a: JsonObject): JsonObject {
    val rubric = a.str("rubric_id")?.let { id -> table("blog_rubrics").firstOrNull { it.str("id") == id } }
    val blocks = a.list("blocks")
    return clean(JsonObject(a - "blocks").with(
        "blocks" to blocks.size,
        "images" to blocks.count { it.jsonObject.str("type") == "image" } + (if (a["cover"] != null) 1 else 0),
        "rubric" to rubric?.let { obj("id" to it.str("id"), "title" to it.str("title"), "active" to it.bool("active")) },
    ))
}

private fun PoolBackend.articlesList(): JsonObject = obj(
    "items" to table("blog_articles").sortedBy { it.int("sort") }.map { articleRow(it) },
    "block_types" to BLOCK_TYPES,
    "rubrics" to table("blog_rubrics").filter { it.bool("active") }.sortedBy { it.int("sort") }
        .map { obj("id" to it.str("id"), "title" to it.str("title")) },
)

private fun PoolBackend.article(a: JsonObject): JsonObject = clean(obj(
    "id" to a.str("id"), "title" to a.str("title"), "lead" to a.str("lead"), "cover" to a["cover"],
    "blocks" to a["blocks"], "published" to a.bool("published"), "rubric_id" to a.str("rubric_id"),
))

/** The stored fields of an article from a PoolArticleRequest, with the server's checks. */
private fun PoolBackend.articleFields(b: JsonObject, was: JsonObject?): Map<String, JsonElement> {
    val title = b.str("title")?.trim().orEmpty()
    if (title.isEmpty()) throw HttpError(400, "Впишите заголовок статьи")
    val blocks = b.list("blocks").map { it.jsonObject }
    if (blocks.size > 200) throw HttpError(400, "В статье не больше 200 блоков")
    blocks.forEach { if (it.str("type") !in BLOCK_TYPES) throw HttpError(400, "Неизвестный блок: ${it.str("type")}") }
    val images = blocks.mapNotNull { if (it.str("type") == "image") it.str("id") ?: throw HttpError(400, "В блоке-картинке нет картинки") else null }
    if (images.size > 30) throw HttpError(400, "В статье не больше 30 картинок")
    images.forEach { media(it) }
    val rubricId = b.str("rubric_id")
    if (rubricId != null && table("blog_rubrics").none { it.str("id") == rubricId && it.bool("active") }) {
        throw HttpError(400, "Такой рубрики нет — выберите другую")
    }
    val published = b.bool("published")
    return mapOf(
        "title" to JsonPrimitive(title), "lead" to JsonPrimitive(b.str("lead")?.trim().orEmpty()),
        "cover" to (b.str("cover_id")?.let { media(it) } ?: JsonNull), "blocks" to JsonArray(blocks),
        "published" to JsonPrimitive(published),
        "published_at" to (if (!published) JsonNull else was?.takeIf { it.bool("published") }?.get("published_at") ?: JsonPrimitive(nowIso())),
        "rubric_id" to (rubricId?.let { JsonPrimitive(it) } ?: JsonNull),
        "updated_at" to JsonPrimitive(nowIso()),
    )
}

private fun PoolBackend.blogRoutes() {
    get("blog/articles") { articlesList() }
    post("blog/articles/order") {
        body().strings("ids").forEachIndexed { i, id -> update("blog_articles", id, mapOf("sort" to JsonPrimitive(i))) }
        articlesList()
    }
    post("blog/articles") {
        val fields = articleFields(body(), null) + mapOf(
            "sort" to JsonPrimitive((table("blog_articles").maxOfOrNull { it.int("sort") } ?: -1) + 1),
            "updated_by" to JsonPrimitive(staffName(userId)),
        )
        val a = insert("blog_articles", clean(JsonObject(fields)))
        obj("ok" to true, "article" to article(a))
    }
    get("blog/articles/{id}") { article(find("blog_articles", param("id"))) }
    put("blog/articles/{id}") {
        val was = find("blog_articles", param("id"))
        val a = update("blog_articles", param("id"), articleFields(body(), was) + ("updated_by" to JsonPrimitive(staffName(userId))))
        obj("ok" to true, "article" to article(a))
    }
    delete("blog/articles/{id}") {
        find("blog_articles", param("id"))
        remove("blog_articles", param("id"))
        obj("ok" to true)
    }

    get("blog/rubrics") { rubricsList(query["all"] == "1") }
    post("blog/rubrics/order") {
        body().strings("ids").forEachIndexed { i, id -> update("blog_rubrics", id, mapOf("sort" to JsonPrimitive(i))) }
        rubricsList(false)
    }
    post("blog/rubrics") {
        val title = body().str("title")?.trim().orEmpty()
        if (title.isEmpty()) throw HttpError(400, "Впишите название рубрики")
        val same = table("blog_rubrics").firstOrNull { it.str("title").equals(title, ignoreCase = true) }
        val next = JsonPrimitive((table("blog_rubrics").maxOfOrNull { it.int("sort") } ?: -1) + 1)
        when {
            same != null && same.bool("active") -> throw HttpError(409, "Рубрика «${same.str("title")}» уже есть")
            // An earlier removed rubric of that name comes back with its articles.
            same != null -> obj("ok" to true, "restored" to true,
                "rubric" to rubricRow(update("blog_rubrics", same.str("id")!!, mapOf("active" to JsonPrimitive(true), "sort" to next))))
            else -> obj("ok" to true, "restored" to false,
                "rubric" to rubricRow(insert("blog_rubrics", obj("title" to title, "sort" to next, "active" to true))))
        }
    }
    patch("blog/rubrics/{id}") {
        val r = find("blog_rubrics", param("id"))
        val b = body()
        val fields = mutableMapOf<String, JsonElement>()
        b.str("title")?.trim()?.let { title ->
            if (title.isEmpty()) throw HttpError(400, "Впишите название рубрики")
            if (table("blog_rubrics").any { it.str("id") != r.str("id") && it.str("title").equals(title, ignoreCase = true) }) {
                throw HttpError(409, "Рубрика «$title» уже есть")
            }
            fields["title"] = JsonPrimitive(title)
        }
        if (b.str("active") == "true" && !r.bool("active")) {
            fields["active"] = JsonPrimitive(true)
            fields["sort"] = JsonPrimitive((table("blog_rubrics").maxOfOrNull { it.int("sort") } ?: -1) + 1)
        }
        obj("ok" to true, "rubric" to rubricRow(update("blog_rubrics", r.str("id")!!, fields)))
    }
    delete("blog/rubrics/{id}") {
        val r = find("blog_rubrics", param("id"))
        val articles = table("blog_articles").count { it.str("rubric_id") == r.str("id") }
        // A rubric with articles is only taken off the list; an empty one is deleted.
        if (articles > 0) {
            update("blog_rubrics", r.str("id")!!, mapOf("active" to JsonPrimitive(false)))
            obj("ok" to true, "deleted" to false, "deactivated" to true, "articles" to articles)
        } else {
            remove("blog_rubrics", r.str("id")!!)
            obj("ok" to true, "deleted" to true, "deactivated" to false, "articles" to 0)
        }
    }
}

// ── Pool settings ────────────────────────────────────────────────────────────

private val POOL_SECTIONS = listOf("pool_info", "pool_timeline", "pool_checklist", "pool_rules")

private val SPECIALIZATIONS = mapOf("swim" to "Плавание", "kids" to "Дети до 7 лет", "adults" to "Взрослые", "sport" to "Спорт")

private val CLOSURE_REASONS = linkedMapOf(
    "sanitary" to "Санитарный день", "heating" to "Работы на теплосети", "filters" to "Замена фильтров", "other" to "Другая причина",
)

private val CLOSURE_CAUSE = mapOf(
    "sanitary" to "санитарным днём", "heating" to "работами на теплосети", "filters" to "заменой фильтров",
)

/** A number typed in a settings form: blank is none, anything else must be a number ≥ 0. */
private fun formNumber(text: String?, what: String): JsonElement {
    val t = text.orEmpty().replace(" ", "").replace(',', '.')
    if (t.isEmpty()) return JsonNull
    val v = t.toDoubleOrNull()?.takeIf { it >= 0 } ?: throw HttpError(400, "«$what» — числом")
    return JsonPrimitive(v)
}

private fun PoolBackend.settings(): JsonObject = table("pool_settings").first()

/** The section's content from the form the app sends. */
private fun PoolBackend.sectionContent(section: String, f: JsonObject): JsonObject {
    val media = mediaList(f.strings("media")).toJson()
    return when (section) {
        "pool_info" -> JsonObject(f + mapOf(
            "length_m" to formNumber(f.str("length_m"), "Длина"), "lanes" to formNumber(f.str("lanes"), "Дорожек"),
            "free_swim_per_lane" to formNumber(f.str("free_swim_per_lane"), "Мест на дорожке"),
            "depth_from_m" to formNumber(f.str("depth_from_m"), "Глубина от"), "depth_to_m" to formNumber(f.str("depth_to_m"), "Глубина до"),
            "media" to media,
        )).let(::clean)
        "pool_timeline" -> clean(JsonObject(f + mapOf(
            "stages" to f.list("stages").map { s ->
                val st = s.jsonObject
                clean(obj("title" to st.str("title").orEmpty().trim(), "minutes" to formNumber(st.str("minutes"), "Минут"), "text" to st.str("text").orEmpty().trim()))
            }.toJson(),
            "total_minutes" to formNumber(f.str("total_minutes"), "Вся тренировка"),
            "preschool_minutes" to formNumber(f.str("preschool_minutes"), "У дошкольников"),
            "media" to media,
        )))
        else -> JsonObject(f + ("media" to media))
    }
}

private fun PoolBackend.directions(): List<JsonObject> = table("pool_directions").sortedBy { it.int("sort") }

private fun PoolBackend.directionsAnswer() = obj("ok" to true, "directions" to directions())

private fun PoolBackend.directionFields(b: JsonObject): Map<String, JsonElement> {
    val title = b.str("title")?.trim().orEmpty()
    if (title.isEmpty()) throw HttpError(400, "Впишите название направления")
    return mapOf(
        "title" to JsonPrimitive(title), "description" to JsonPrimitive(b.str("description").orEmpty()),
        "media" to mediaList(b.strings("media")).toJson(), "active" to JsonPrimitive(b.bool("active")),
        "link_title" to JsonPrimitive(b.str("link_title").orEmpty()), "link_url" to JsonPrimitive(b.str("link_url").orEmpty()),
    )
}

/** The school year that is on now: from September. */
private fun currentSchoolYear(): Int = LocalDate.now(POOL_ZONE).let { if (it.monthValue >= 9) it.year else it.year - 1 }

private fun PoolBackend.pricesAnswer(): JsonObject {
    val cur = currentSchoolYear()
    val tariff = table("pool_tariff").firstOrNull() ?: obj()
    var before: JsonObject = tariff
    val years = listOf(cur, cur + 1).map { y ->
        val saved = table("pool_prices").firstOrNull { it.int("school_year") == y }
        // A year not saved yet shows the prices in force before it.
        val row = saved ?: before
        if (saved != null) before = saved
        clean(obj(
            "school_year" to y, "label" to "$y/${(y + 1) % 100}", "saved" to (saved != null),
            "first_child" to row["first_child"], "other_children" to row["other_children"], "single" to row["single"],
            "single_adult" to row["single_adult"], "personal" to row["personal"],
            "updated_at" to saved?.str("updated_at"), "updated_by" to saved?.str("updated_by"),
        ))
    }
    return obj("current" to cur, "years" to years)
}

private fun PoolBackend.coachesAnswer(): JsonObject {
    val items = table("users").filter { u -> u.list("roles").any { it.text == "coach" } }.map { u ->
        val id = u.str("id")!!
        val profile = table("pool_coach_profiles").firstOrNull { it.str("id") == id }
        val pending = table("pool_coach_requests").firstOrNull { it.str("user_id") == id && it.str("status") == "pending" }
        clean(obj(
            "user_id" to id, "name" to fullName(id), "phone" to u.str("phone"),
            "profile" to profile?.get("profile"), "profile_updated_at" to profile?.str("profile_updated_at"),
            "pending" to pending?.let { clean(obj("id" to it.str("id"), "data" to it["data"], "created_at" to it.str("created_at"))) },
            "personal" to (profile?.get("personal") ?: obj()),
        ))
    }
    return obj("items" to items, "specializations" to SPECIALIZATIONS)
}

private fun PoolBackend.coachProfile(userId: String): JsonObject =
    table("pool_coach_profiles").firstOrNull { it.str("id") == userId } ?: insert("pool_coach_profiles", obj("id" to userId))

/** The closure's period as moments: whole days are 00:00–23:59 of the pool's zone. */
private fun closurePeriod(b: JsonObject): Pair<OffsetDateTime, OffsetDateTime> {
    fun at(v: String?, end: Boolean): OffsetDateTime {
        val s = v ?: throw HttpError(400, "Укажите дни закрытия")
        return runCatching {
            if (s.length == 10) OffsetDateTime.parse(moment(s, if (end) "23:59" else "00:00"))
            else java.time.LocalDateTime.parse(s).atZone(POOL_ZONE).toOffsetDateTime()
        }.getOrElse { throw HttpError(400, "Дата — в виде 2025-06-01") }
    }
    val from = at(b.str("starts_at"), false)
    val to = at(b.str("ends_at"), true)
    if (to <= from) throw HttpError(400, "Конец закрытия раньше начала")
    return from to to
}

/** Trainings that start within the period and are not cancelled yet. */
private fun PoolBackend.sessionsIn(from: OffsetDateTime, to: OffsetDateTime): List<JsonObject> =
    table("sessions").filter { s ->
        val start = runCatching { OffsetDateTime.parse(moment(s.str("date")!!, s.str("starts_at")!!)) }.getOrNull() ?: return@filter false
        s.str("status") != "canceled" && !start.isBefore(from) && !start.isAfter(to)
    }

private fun PoolBackend.familiesOf(sessions: List<JsonObject>): Set<String> {
    val groups = sessions.mapNotNull { it.str("group_id") }.toSet()
    return table("athletes").filter { a -> a.list("groups").any { it.jsonObject.str("id") in groups } }.mapNotNull { it.str("parent_id") }.toSet()
}

private fun closureMessage(b: JsonObject, from: OffsetDateTime, to: OffsetDateTime): String {
    val cause = if (b.str("reason") == "other") b.str("reason_text").orEmpty().trim() else CLOSURE_CAUSE[b.str("reason")].orEmpty()
    val d = DateTimeFormatter.ofPattern("dd.MM")
    val period = if (from.toLocalDate() == to.toLocalDate()) from.format(d) else "с ${from.format(d)} по ${to.format(d)}"
    return "В связи с $cause бассейн не работает $period. Тренировки в эти дни отменяются."
}

private fun PoolBackend.poolSettingsRoutes() {
    get("pool-settings") {
        clean(JsonObject(settings() - "id").with(
            "directions" to directions(),
            "pending_profiles" to table("pool_coach_requests").count { it.str("status") == "pending" },
            "specializations" to SPECIALIZATIONS,
        ))
    }
    put("pool-settings/water") {
        val s = settings()
        val old = s["water"]?.jsonObject ?: obj()
        val min = old.num("min_c") ?: 10.0
        val max = old.num("max_c") ?: 40.0
        val t = body().str("temp_c")?.replace(',', '.')?.trim()?.toDoubleOrNull() ?: throw HttpError(400, "Температура — числом, например 29.5")
        if (t < min || t > max) throw HttpError(400, "Температура — от ${min.toInt()} до ${max.toInt()} °C")
        val water = obj(
            "temp_c" to t, "measured" to true, "default_c" to (old.num("default_c") ?: 30.0), "min_c" to min, "max_c" to max,
            "updated_at" to nowIso(), "updated_by" to staffName(userId),
        )
        update("pool_settings", s.str("id")!!, mapOf("water" to water))
        obj("ok" to true, "water" to water)
    }
    get("pool-settings/site/announcements") {
        obj("items" to table("site_announcements").sortedByDescending { it.str("show_from") })
    }

    get("pool-settings/prices") { pricesAnswer() }
    put("pool-settings/prices/{year}") {
        val y = param("year").toIntOrNull() ?: throw HttpError(404, "Не найдено")
        val cur = currentSchoolYear()
        if (y != cur && y != cur + 1) throw HttpError(400, "Цены задают на текущий и следующий учебный год")
        val b = body()
        val names = listOf("first_child", "other_children", "single", "single_adult", "personal")
        names.forEach { k ->
            val v = b[k]?.takeIf { it !is JsonNull }?.jsonPrimitive?.doubleOrNull
            if (v == null && (k == "first_child" || k == "other_children")) throw HttpError(400, "Укажите цену за месяц")
            if (v != null && (v < 0 || v > 1_000_000)) throw HttpError(400, "Цена — от 0 до 1 000 000 ₽")
        }
        table("pool_prices").removeAll { it.int("school_year") == y }
        insert("pool_prices", clean(JsonObject(names.associateWith { b[it] ?: JsonNull } + mapOf(
            "school_year" to JsonPrimitive(y), "updated_at" to JsonPrimitive(nowIso()), "updated_by" to JsonPrimitive(staffName(userId)),
        ))))
        pricesAnswer()
    }

    get("pool-settings/coaches") { coachesAnswer() }
    put("pool-settings/coaches/{userId}/personal") {
        val id = param("userId")
        val p = coachProfile(id)
        val b = body()
        val was = p["personal"]?.jsonObject ?: obj()
        val fields = was.toMutableMap()
        b.str("enabled")?.let {
            val on = it == "true"
            fields["enabled"] = JsonPrimitive(on)
            fields["enabled_at"] = if (on) JsonPrimitive(nowIso()) else JsonNull
            fields["enabled_by_name"] = if (on) JsonPrimitive(staffName(userId)) else JsonNull
        }
        // An empty link removes it.
        b.str("url")?.let { fields["url"] = it.trim().ifEmpty { null }.toJson() }
        b.str("max_url")?.let { fields["max_url"] = it.trim().ifEmpty { null }.toJson() }
        val personal = clean(JsonObject(fields))
        update("pool_coach_profiles", id, mapOf("personal" to personal))
        obj("ok" to true, "personal" to personal)
    }
    put("pool-settings/coaches/{userId}") {
        val id = param("userId")
        if (userOrNull(id) == null) throw HttpError(404, "Тренер не найден")
        val data = body()["data"]?.jsonObject ?: throw HttpError(400, "Нет анкеты")
        if (data.str("full_name").isNullOrBlank()) throw HttpError(400, "Впишите ФИО")
        coachProfile(id)
        update("pool_coach_profiles", id, mapOf("profile" to data, "profile_updated_at" to JsonPrimitive(nowIso())))
        obj("ok" to true)
    }
    post("pool-settings/coach-requests/{id}/approve") {
        val r = find("pool_coach_requests", param("id"))
        if (r.str("status") != "pending") throw HttpError(409, "Решение по анкете уже принято")
        val data = body()["data"]?.takeIf { it !is JsonNull } ?: r["data"]!!
        val coach = r.str("user_id")!!
        coachProfile(coach)
        update("pool_coach_profiles", coach, mapOf("profile" to data, "profile_updated_at" to JsonPrimitive(nowIso())))
        update("pool_coach_requests", r.str("id")!!, mapOf("status" to JsonPrimitive("approved"), "decided_by" to JsonPrimitive(userId)))
        obj("ok" to true)
    }
    post("pool-settings/coach-requests/{id}/reject") {
        val r = find("pool_coach_requests", param("id"))
        if (r.str("status") != "pending") throw HttpError(409, "Решение по анкете уже принято")
        val note = body().str("note")?.trim().orEmpty()
        if (note.length < 3) throw HttpError(400, "Напишите тренеру, что исправить")
        update("pool_coach_requests", r.str("id")!!, mapOf("status" to JsonPrimitive("rejected"), "note" to JsonPrimitive(note), "decided_by" to JsonPrimitive(userId)))
        obj("ok" to true)
    }

    get("pool-settings/closures") { obj("items" to table("pool_closures").sortedByDescending { it.str("starts_at") }, "reasons" to CLOSURE_REASONS) }
    post("pool-settings/closures/preview") {
        val b = body()
        val (from, to) = closurePeriod(b)
        val sessions = sessionsIn(from, to)
        obj("sessions" to sessions.size, "families" to familiesOf(sessions).size, "message" to closureMessage(b, from, to))
    }
    post("pool-settings/closures") {
        val b = body()
        val (from, to) = closurePeriod(b)
        if (b.str("reason") !in CLOSURE_REASONS) throw HttpError(400, "Выберите причину")
        if (table("pool_closures").any { c ->
                c.str("canceled_at") == null && OffsetDateTime.parse(c.str("starts_at")) <= to && OffsetDateTime.parse(c.str("ends_at")) >= from
            }) throw HttpError(409, "На эти дни бассейн уже закрыт")
        val sessions = sessionsIn(from, to)
        sessions.forEach { update("sessions", it.str("id")!!, mapOf("status" to JsonPrimitive("canceled"))) }
        val notified = if (b.bool("notify")) familiesOf(sessions).size else 0
        val c = insert("pool_closures", clean(obj(
            "starts_at" to iso(from), "ends_at" to iso(to), "reason" to b.str("reason"), "reason_text" to b.str("reason_text"),
            "message" to (b.str("message") ?: closureMessage(b, from, to)), "notify" to b.bool("notify"),
            "sessions_canceled" to sessions.size, "created_at" to nowIso(), "created_by_name" to staffName(userId),
            "sessions" to sessions.map { it.str("id") },
        )))
        obj("ok" to true, "id" to c.str("id"), "sessions_canceled" to sessions.size, "notified" to notified)
    }
    delete("pool-settings/closures/{id}") {
        val c = find("pool_closures", param("id"))
        if (c.str("canceled_at") != null) throw HttpError(409, "Закрытие уже снято")
        update("pool_closures", param("id"), mapOf("canceled_at" to JsonPrimitive(nowIso())))
    }

    post("pool-settings/directions/order") {
        body().strings("ids").forEachIndexed { i, id -> update("pool_directions", id, mapOf("sort" to JsonPrimitive(i))) }
        directionsAnswer()
    }
    post("pool-settings/directions") {
        val sort = (table("pool_directions").maxOfOrNull { it.int("sort") } ?: -1) + 1
        insert("pool_directions", JsonObject(directionFields(body()) + ("sort" to JsonPrimitive(sort))))
        directionsAnswer()
    }
    patch("pool-settings/directions/{id}") {
        find("pool_directions", param("id"))
        update("pool_directions", param("id"), directionFields(body()))
        directionsAnswer()
    }
    delete("pool-settings/directions/{id}") {
        val d = find("pool_directions", param("id"))
        d.list("media").forEach { remove("files", it.jsonObject.str("id")!!) }
        remove("pool_directions", param("id"))
        directionsAnswer()
    }

    // Sections: pool_info, pool_timeline, pool_checklist, pool_rules.
    put("pool-settings/{section}") {
        val section = param("section")
        if (section !in POOL_SECTIONS) throw HttpError(404, "Нет такого раздела")
        val form = body()["value"]?.jsonObject ?: throw HttpError(400, "Нет данных")
        val s = settings()
        val updated = (s["updated"]?.jsonObject ?: obj()).with(section to obj("at" to nowIso(), "by" to staffName(userId)))
        update("pool_settings", s.str("id")!!, mapOf(section to sectionContent(section, form), "updated" to updated))
        obj("ok" to true)
    }
}

// ── Sauna ────────────────────────────────────────────────────────────────────

private val WEEKDAY_WORDS = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

/** Days of a repeat from [day] to [until] (inclusive), as the app's form plans them. */
private fun planDays(day: String, every: String, until: String, weekdays: List<Int>): List<String> {
    val start = LocalDate.parse(day)
    val end = LocalDate.parse(until)
    if (end <= start) throw HttpError(400, "Дата окончания — позже первого дня")
    if (every == "month") {
        return (0L until 14L).map { start.plusMonths(it) }.filter { it.dayOfMonth == start.dayOfMonth && it <= end }.map { it.toString() }
    }
    val selected = weekdays.ifEmpty { listOf(start.dayOfWeek.value) }.toSet()
    val week0 = start.minusDays(start.dayOfWeek.value - 1L)
    return generateSequence(start) { it.plusDays(1) }.takeWhile { it <= end }.filter { d ->
        when (every) {
            "day" -> true
            "week", "2weeks" -> d.dayOfWeek.value in selected && (every == "week" || ChronoUnit.DAYS.between(week0, d) / 7 % 2 == 0L)
            else -> throw HttpError(400, "Неизвестный повтор: $every")
        }
    }.map { it.toString() }.toList()
}

private fun minutes(time: String) = time.substringBefore(':').toInt() * 60 + time.substringAfter(':').toInt()

/** A held booking (confirmed or waiting for prepayment) of the room that overlaps the time. */
private fun PoolBackend.saunaClash(roomId: String?, day: String, from: String, hours: Int, except: String? = null): JsonObject? {
    val a = minutes(from)
    return table("sauna_bookings").firstOrNull { b ->
        b.str("id") != except && b.str("room_id") == roomId && b.str("day") == day && b.str("status") in setOf("confirmed", "prepay") &&
            minutes(b.str("time_from")!!).let { s -> s < a + hours * 60 && a < s + b.int("hours") * 60 }
    }
}

private fun PoolBackend.saunaBooking(b: JsonObject): JsonObject {
    val room = table("sauna_rooms").firstOrNull { it.str("id") == b.str("room_id") }
    return clean(b.with("room_title" to (room?.str("title") ?: ""), "people" to (b.int("adults") + b.int("kids")).takeIf { b["adults"] != null }))
}

private fun PoolBackend.saunaRoutes() {
    get("sauna/calendar") {
        val from = query["from"] ?: throw HttpError(400, "Нужны from и to")
        val to = query["to"] ?: throw HttpError(400, "Нужны from и to")
        val items = table("sauna_bookings")
            .filter { it.str("day")!! in from..to && it.str("status") in setOf("confirmed", "prepay") }
            .sortedBy { it.str("day") + it.str("time_from") }.map { saunaBooking(it) }
        obj("from" to from, "to" to to, "rooms" to table("sauna_rooms"), "items" to items)
    }
    get("sauna/requests/count") { obj("new" to table("sauna_bookings").count { it.str("status") == "new" }) }
    get("sauna/requests") {
        // Without all=1: everything of the last two months and ahead.
        val since = LocalDate.now(POOL_ZONE).minusMonths(2).toString()
        val rows = table("sauna_bookings").filter { query["all"] == "1" || it.str("day")!! >= since }
        obj(
            "items" to rows.sortedBy { it.str("day") + it.str("time_from") }.map { saunaBooking(it) },
            "new" to rows.count { it.str("status") == "new" },
            "prepay" to (table("sauna_settings").firstOrNull()?.bool("prepay") ?: false),
        )
    }
    post("sauna/requests/purge") {
        val today = todayIso()
        val gone = table("sauna_bookings").filter { it.str("status") == "declined" || it.str("day")!! < today }
        gone.forEach { remove("sauna_bookings", it.str("id")!!) }
        obj("deleted" to gone.size)
    }
    post("sauna/requests") {
        val b = body()
        val roomId = b.str("room_id")
        if (table("sauna_rooms").none { it.str("id") == roomId && it.bool("active") }) throw HttpError(400, "Выберите номер")
        val name = b.str("name")?.trim().orEmpty()
        if (name.length < 2) throw HttpError(400, "Впишите, на кого бронь")
        val day = b.str("day") ?: throw HttpError(400, "Выберите день")
        val from = b.str("time_from") ?: throw HttpError(400, "Время — в виде 18:00")
        val hours = b.int("hours")
        if (hours !in 1..12) throw HttpError(400, "От 1 до 12 часов")
        val repeat = b["repeat"]?.takeIf { it !is JsonNull }?.jsonObject
        val days = if (repeat == null) listOf(day) else planDays(
            day, repeat.str("every").orEmpty(), repeat.str("until") ?: throw HttpError(400, "Укажите, по какое число"),
            repeat.list("weekdays").map { it.jsonPrimitive.intOrNull ?: 0 },
        )
        if (days.isEmpty()) throw HttpError(400, "Посещений не выходит — проверьте дни недели и срок")
        if (days.size > 120) throw HttpError(400, "Одной регулярной бронью — не больше 120 посещений")
        val busy = days.mapNotNull { d -> saunaClash(roomId, d, from, hours)?.let { d to it } }
        if (repeat == null && busy.isNotEmpty()) throw HttpError(409, "Это время уже занято: ${busy.first().second.str("name")}")
        if (busy.isNotEmpty() && !b.bool("skip_busy")) {
            throw HttpError(409, "Заняты дни: ${busy.size} из ${days.size}", obj(
                "reason" to "sauna_busy", "free" to days.size - busy.size, "total" to days.size,
                "busy" to busy.map { (d, x) -> obj("day" to d, "time" to x.str("time_from"), "name" to x.str("name")) },
            ))
        }
        val free = days - busy.map { it.first }.toSet()
        if (free.isEmpty()) throw HttpError(409, "Все дни заняты")
        val seriesId = repeat?.let { newId() }
        val seriesText = repeat?.let { r ->
            val every = when (r.str("every")) {
                "day" -> "каждый день"; "month" -> "каждый месяц"; "2weeks" -> "через неделю"; else -> "каждую неделю"
            }
            val wd = r.list("weekdays").mapNotNull { it.jsonPrimitive.intOrNull }.joinToString(", ") { WEEKDAY_WORDS[it] }
            listOf(every, wd, "до ${LocalDate.parse(r.str("until")).format(DateTimeFormatter.ofPattern("dd.MM"))}").filter { it.isNotEmpty() }.joinToString(" ")
        }
        val created = free.map { d ->
            insert("sauna_bookings", clean(obj(
                "room_id" to roomId, "day" to d, "time_from" to from, "hours" to hours, "adults" to b.int("adults"), "kids" to b.int("kids"),
                "name" to name, "phone" to b.str("phone"), "email" to b.str("email"), "comment" to b.str("comment"),
                "status" to "confirmed", "source" to "staff", "created_at" to nowIso(), "decided_by" to staffName(userId),
                "series_id" to seriesId, "series_text" to seriesText,
            )))
        }
        clean(obj(
            "id" to created.first().str("id"), "series_id" to seriesId, "created" to created.size,
            "skipped" to busy.map { it.first }, "series_text" to seriesText,
        ))
    }
    post("sauna/requests/{id}/decision") {
        val booking = find("sauna_bookings", param("id"))
        val b = body()
        val status = b.str("status")
        if (status !in setOf("confirmed", "declined", "prepay", "new")) throw HttpError(400, "Неизвестное решение")
        if (status == "confirmed" || status == "prepay") {
            saunaClash(booking.str("room_id"), booking.str("day")!!, booking.str("time_from")!!, booking.int("hours"), booking.str("id"))
                ?.let { throw HttpError(409, "Это время уже занято: ${it.str("name")}") }
        }
        val fields = mutableMapOf<String, JsonElement>(
            "status" to JsonPrimitive(status), "decided_by" to JsonPrimitive(staffName(userId)),
            "staff_note" to (b.str("note") ?: booking.str("staff_note")).toJson(),
        )
        b.str("guest_note")?.let { fields["guest_note"] = JsonPrimitive(it) }
        var message: String? = null
        if (status == "prepay") {
            val amount = b.num("prepay_amount")?.takeIf { it > 0 } ?: throw HttpError(400, "Укажите сумму предоплаты")
            val cost = booking["cost"]?.jsonObject ?: obj()
            fields["cost"] = cost.with("prepay" to amount, "prepay_paid" to false)
            message = "Здравствуйте! Время в сауне ${booking.str("day")} с ${booking.str("time_from")} за вами. " +
                "Чтобы подтвердить бронь, внесите предоплату ${amount.toLong()} ₽." + (b.str("note")?.let { " $it" } ?: "")
            fields["prepay_message"] = JsonPrimitive(message)
        }
        if (status == "confirmed" && booking.str("status") == "prepay") {
            fields["cost"] = (booking["cost"]?.jsonObject ?: obj()).with("prepay_paid" to true)
        }
        update("sauna_bookings", booking.str("id")!!, fields)
        // No mail server here: a guest with an address counts as mailed.
        val mailed = when {
            status == "new" -> null
            booking.str("email") == null -> "no_email"
            else -> "sent"
        }
        clean(obj("mailed" to mailed, "message" to message, "phone" to booking.str("phone")))
    }
    post("sauna/series/{id}/cancel") {
        val sid = param("id")
        val visits = table("sauna_bookings").filter { it.str("series_id") == sid }
        if (visits.isEmpty()) throw HttpError(404, "Регулярная бронь не найдена")
        val today = todayIso()
        val future = visits.filter { it.str("day")!! >= today && it.str("status") != "declined" }
        future.forEach {
            update("sauna_bookings", it.str("id")!!, mapOf("status" to JsonPrimitive("declined"), "decided_by" to JsonPrimitive(staffName(userId))))
        }
        obj("canceled" to future.size)
    }
}
