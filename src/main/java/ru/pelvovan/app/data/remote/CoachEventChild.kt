package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ребёнок в событии тренера: запись и оплата. */
@Serializable
data class CoachEventChild(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("group_id") val groupId: String = "",
    @SerialName("group_name") val groupName: String = "",
    val signed: Boolean = false,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("paid_amount") val paidAmount: String? = null,
    @SerialName("paid_change") val paidChange: String? = null,
    val mine: Boolean = false,
    /** Роль и имя того, кто оплатил. */
    @SerialName("paid_by_role") val paidByRole: String? = null,
    @SerialName("paid_by_name") val paidByName: String? = null
)
