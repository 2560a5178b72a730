package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тело заявки.
 */
@Serializable
data class NewRequest(
    val kind: String,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("child_last_name") val childLastName: String? = null,
    @SerialName("child_first_name") val childFirstName: String? = null,
    @SerialName("child_middle_name") val childMiddleName: String? = null,
    @SerialName("parent_name") val parentName: String? = null,
    val months: Int? = null,
    @SerialName("attachment_id") val attachmentId: String? = null,
    val period: String? = null,
    @SerialName("consent_pd") val consentPd: Boolean? = null,
    val comment: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("anketa_checked") val anketaChecked: Boolean? = null,
    @SerialName("target_subscription_id") val targetSubscriptionId: String? = null,
)
