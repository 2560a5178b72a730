/*
 * Holds one request record decoded by kotlinx.serialization, with its snake_case JSON keys mapped
 * to camelCase properties through @SerialName. Only id and kind lack defaults, so a JSON object
 * needs just those two. A missing status becomes "pending", replies becomes 0 and the boolean
 * flags become false. The nested SignupPayload, AdminFamilyHint, TwinCandidate, AbsenceQueueInfo
 * and DisputeReceipt objects are decoded along with it. The three computed getters recompute their
 * value from the stored fields on every read. Because they have no backing fields, they are not
 * written when the object is serialized.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Заявка ───────────────────────────────────────────────────────────────────
// Поля, не относящиеся к виду заявки, остаются null.
@Serializable
data class PoolRequest(
    val id: String,
    val kind: String,
    val status: String = "pending",
    val months: Int? = null,
    val comment: String? = null,
    @SerialName("review_note") val reviewNote: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("group_enrolled") val groupEnrolled: Int? = null,
    @SerialName("group_capacity") val groupCapacity: Int? = null,
    @SerialName("current_group_name") val currentGroupName: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("author_phone") val authorPhone: String? = null,
    @SerialName("author_name") val authorName: String? = null,
    val payload: SignupPayload? = null,
    @SerialName("year_mismatch") val yearMismatch: Boolean = false,
    @SerialName("group_intake") val groupIntake: String? = null,
    @SerialName("child_birth_year") val childBirthYear: Int? = null,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("reviewed_by_name") val reviewedByName: String? = null,
    @SerialName("replied_by_name") val repliedByName: String? = null,
    @SerialName("replied_at") val repliedAt: String? = null,
    val replies: Int = 0,
    val returnable: Boolean = false,
    // 'coach' = заявку добавил тренер
    val source: String? = null,
    @SerialName("added_by") val addedBy: String? = null,
    @SerialName("added_by_coach_id") val addedByCoachId: String? = null,
    @SerialName("child_birth_date") val childBirthDate: String? = null,
    @SerialName("family_hint") val familyHint: AdminFamilyHint? = null,
    val twins: List<TwinCandidate>? = null,
    @SerialName("by_me") val byMe: Boolean? = null,
    val absence: AbsenceQueueInfo? = null,
    val receipt: DisputeReceipt? = null,
) {
    // Заявка на запись, добавленная тренером.
    val byCoach: Boolean get() = source == "coach" && kind == "signup"
    // True only when kind is "signup" and the twin list holds at least one candidate; a null list
    // and an empty list both give false, so any other kind of request reports false even if twins
    // is filled.
    val hasTwins: Boolean get() = kind == "signup" && !twins.isNullOrEmpty()

    // Имя спортсмена, иначе фамилия и имя из payload, иначе заглушка.
    val who: String get() = athleteName?.takeIf { it.isNotBlank() }
        ?: payload?.let { listOfNotNull(it.lastName, it.firstName).joinToString(" ").takeIf { s -> s.isNotBlank() } }
        ?: "Без имени"
}
