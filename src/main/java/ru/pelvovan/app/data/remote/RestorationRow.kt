package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Строка витрины восстановлений: агрегаты по спортсмену.
 */
@Serializable
data class RestorationRow(
    val issued: Int = 0,
    @SerialName("worked_off") val workedOff: Int = 0,
    val booked: Int = 0,
    val free: Int = 0,
    @SerialName("free_until") val freeUntil: String? = null,
    val burned: Int = 0,
    @SerialName("to_recalc") val toRecalc: Int = 0,
    val declined: Int = 0,
    val withdrawn: Int = 0,
    // сырые для расчёта shownIssued/shownBurned
    val granted: Int = 0,
    val moved: Int = 0,
    val expired: Int = 0,
    val kids: Int = 0,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    val archived: Boolean = false,
    val source: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("sick_groups") val sickGroups: List<String> = emptyList(),
    @SerialName("sick_group_ids") val sickGroupIds: List<String> = emptyList(),
    @SerialName("first_at") val firstAt: String? = null,
    @SerialName("last_at") val lastAt: String? = null,
    @SerialName("group_id") val groupId: String? = null,
    val month: String? = null,
) {
    /**
     * Выдано: если issued=0 и granted>0 — granted−moved, иначе issued.
     */
    val shownIssued: Int get() = if (issued == 0 && granted > 0) granted - moved else issued

    /**
     * Сгорело: если burned=0 и expired>0 — expired, иначе burned.
     */
    val shownBurned: Int get() = if (burned == 0 && expired > 0) expired else burned
}
