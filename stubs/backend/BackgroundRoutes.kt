// Stand-in backend: routes of background jobs: app APK, shift prefetch (the coach's sessions and
// their rosters) and the marks the offline queue sends.
// The APK served is the newest record of "releases" (its "apk" field is the file's content).
// Marks are "marks" records: session_id, athlete_id, status, late_minutes.
package ru.pelvovan.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

private fun PoolBackend.groupKids(groupId: String?) = table("athletes").filter { a ->
    (a["groups"] as? JsonArray)?.any { (it as JsonObject).str("id") == groupId } == true
}

private fun PoolBackend.marksOf(sessionId: String) = table("marks").filter { it.str("session_id") == sessionId }

internal fun PoolBackend.backgroundRoutes() {
    get("app/apk") {
        val release = table("releases").lastOrNull() ?: throw HttpError(404, "Релиза нет")
        val version = release.str("version") ?: throw HttpError(404, "Релиза нет")
        PoolBackend.Bytes(
            "application/vnd.android.package-archive", release.str("apk").orEmpty().encodeToByteArray(),
            mapOf("Content-Disposition" to "attachment; filename=\"pool-$version.apk\""),
        )
    }

    get("sessions") {
        val from = query["from"] ?: ""
        val to = query["to"] ?: "9999"
        // A coach sees their own sessions; "all=1" (staff) — the whole pool.
        val everyone = query["all"] == "1" && user.str("role") in setOf("admin", "owner")
        val items = table("sessions").filter {
            it.str("date")!! in from..to && (everyone || it.str("coach_id") == userId)
        }.sortedWith(compareBy({ it.str("date") }, { it.str("starts_at") }))
        obj("items" to items.map { it.with("marked" to marksOf(it.str("id")!!).size, "booked" to groupKids(it.str("group_id")).size) })
    }
    get("sessions/{id}") {
        val s = find("sessions", param("id"))
        val marks = marksOf(s.str("id")!!)
        obj(
            "session" to s,
            "roster" to groupKids(s.str("group_id")).map { a ->
                val mark = marks.firstOrNull { it.str("athlete_id") == a.str("id") }
                obj(
                    "booking_id" to "${s.str("id")}:${a.str("id")}", "kind" to "member", "status" to (mark?.str("status") ?: "booked"),
                    "late_minutes" to mark?.get("late_minutes"), "athlete_id" to a.str("id"), "name" to a.str("first_name") + " " + a.str("last_name"),
                    "cert_valid_to" to a.str("cert_valid_to"), "cert_required" to a["cert_required"], "cleared" to a["cleared"],
                )
            },
        )
    }
    post("sessions/{id}/mark") {
        val s = find("sessions", param("id"))
        val b = body()
        val athlete = find("athletes", b.str("athlete_id") ?: throw HttpError(400, "Нет спортсмена"))
        if (groupKids(s.str("group_id")).none { it.str("id") == athlete.str("id") }) throw HttpError(400, "Спортсмен не из этой группы")
        table("marks").removeAll { it.str("session_id") == s.str("id") && it.str("athlete_id") == athlete.str("id") }
        insert("marks", obj("session_id" to s.str("id"), "athlete_id" to athlete.str("id"), "status" to b.str("status"),
            "late_minutes" to b["late_minutes"], "by" to userId))
        obj("consumed" to (b.str("status") == "present"))
    }
}
