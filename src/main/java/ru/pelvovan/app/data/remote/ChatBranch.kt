/*
 * Holds one chat branch decoded from JSON with snake_case keys; missing keys fall back to
 * defaults, so an empty object becomes a writable office branch. Computed properties turn kind and
 * names into display text.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ветка чата: с администрацией («office») или с тренером («coach»).
 * Для «office» заголовок — «Администратор», для «coach» — имя тренера.
 */
@Serializable
data class ChatBranch(
    val kind: String = "office", // "office" | "coach"
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("coach_id") val coachId: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("last_body") val lastBody: String? = null,
    @SerialName("last_at") val lastAt: String? = null,
    val waiting: Int = 0,
    @SerialName("can_write") val canWrite: Boolean = true,
) {
    /**
     * Only the exact string "coach" matches; any other kind is treated as office.
     */
    val isCoach: Boolean get() = kind == "coach"

    /**
     * A null or blank coachName falls back to "Тренер".
     */
    val title: String
        get() = if (isCoach) coachName.orEmpty().ifBlank { "Тренер" } else "Администратор"

    /**
     * Office branches never get a subtitle; a blank athlete name yields null.
     */
    val subtitle: String?
        get() = if (isCoach) athleteName?.takeIf { it.isNotBlank() } else null
}
