/*
 * Reads the audit feed and undoes audit actions through the shared client, and turns anketa-edit
 * payloads into readable change lines. auditFeed sends its filters as query parameters and decodes
 * an AuditPage. undoAuditAction posts an empty JSON object and decodes AuditUndone.
 * anketaChangeLines maps each field's from/to pair through the labels and fieldText.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull

/** Действие аудита «правка анкеты». */
const val ANKETA_EDIT_ACTION: String = "athlete.edit.anketa"

val AuditEntry.isAnketaEdit: Boolean get() = action == ANKETA_EDIT_ACTION

/**
 * Человекочитаемые строки «что стало/чем» из payload анкетной правки. Payload — JsonObject
 * `{поле: {from,to}}`.
 */
fun AuditEntry.anketaChangeLines(): List<String> {
    if (!isAnketaEdit) return emptyList()
    val obj = payload as? JsonObject ?: return emptyList()
    // Fields whose value is not an object, or has neither from nor to, are dropped. For example,
    // {"city":{"from":"A","to":""}} with no label yields "city: «A» → «пусто»".
    return obj.mapNotNull { (key, value) ->
        val change = value as? JsonObject ?: return@mapNotNull null
        if (!change.containsKey("from") && !change.containsKey("to")) return@mapNotNull null
        val label = ANKETA_FIELD_LABELS[key] ?: key
        "$label: «${fieldText(change["from"])}» → «${fieldText(change["to"])}»"
    }
}

/**
 * A missing key, a non-primitive value, JSON null or blank text all render as the placeholder.
 */
private fun fieldText(element: JsonElement?): String =
    (element as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: "пусто"

/** GET audit — лента аудита, опционально только отменяемые действия + поиск. */
suspend fun ApiService.auditFeed(
    who: String,
    onlyUndoable: Boolean,
    q: String? = null,
    limit: Int = 100,
): AuditPage = client.get("audit") {
    parameter("who", who)
    parameter("limit", limit)
    if (onlyUndoable) parameter("only", "undoable")
    // A blank q is not sent at all; any other q is sent trimmed.
    if (!q.isNullOrBlank()) parameter("q", q.trim())
}.body()

/** POST audit/{id}/undo — отменить действие. */
suspend fun ApiService.undoAuditAction(id: String): AuditUndone =
    client.post("audit/$id/undo") {
        setBody("{}")
    }.body()
