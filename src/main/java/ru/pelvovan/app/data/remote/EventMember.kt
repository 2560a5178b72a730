package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An event member together with the athlete's details.
 */
@Serializable
data class EventMember(
    val id: String,
    @SerialName("athlete_id")   val athleteId: String,
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("group_name")   val groupName: String? = null,
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("contact_phone")val contactPhone: String? = null,
    @SerialName("added_by")     val addedBy: String? = null,
    // Payment
    @SerialName("paid_at")      val paidAt: String? = null,
    @SerialName("paid_amount")  val paidAmount: String? = null,
    @SerialName("paid_change")  val paidChange: String? = null
)
