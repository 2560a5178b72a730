/*
 * Holds one absence queue entry decoded from snake_case JSON, pairing earlier facts, reason and
 * groups with their "_now" counterparts and deriving which groups were newly added.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, with null, an empty
 * list or false in its place.
 */
@Serializable
data class AbsenceQueueInfo(
    val facts: AbsenceFacts? = null,
    val reason: String? = null,
    @SerialName("facts_now") val factsNow: AbsenceFacts? = null,
    @SerialName("reason_now") val reasonNow: String? = null,
    @SerialName("flagged_now") val flaggedNow: String? = null,
    @SerialName("groups_now") val groupsNow: List<AbsenceGroupRef> = emptyList(),
    val groups: List<AbsenceGroupRef> = emptyList(),
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("reporter_role") val reporterRole: String? = null,
    // контакт родителя
    @SerialName("parent_name") val parentName: String? = null,
    @SerialName("parent_phone") val parentPhone: String? = null,
    @SerialName("parent_id") val parentId: String? = null,
    @SerialName("child_first_name") val childFirstName: String? = null,
    val notes: List<AbsenceNote> = emptyList(),
    val outcome: String? = null,
    @SerialName("outcome_title") val outcomeTitle: String? = null,
    val answer: String? = null,
    val auto: Boolean = false
) {
    /** Группы из groupsNow, которых нет среди groups (сравнение по id). */
    val movedTo: List<AbsenceGroupRef>
        get() {
            // Has no backing field, so it is recomputed on each read; e.g. groups ids {1,2} and
            // groupsNow ids {2,3} give [3].
            val before = groups.map { it.id }.toSet()
            // Keeps groupsNow order and any duplicates; an empty groupsNow yields an empty list.
            return groupsNow.filter { it.id !in before }
        }
}
