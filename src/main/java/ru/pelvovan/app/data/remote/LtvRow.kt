/*
 * Holds one decoded row of per-athlete payment totals, with snake_case JSON keys mapped to
 * camelCase properties through @SerialName.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the payload decodes to that default;
 * totalPaid, months and avgPerMonth are kept as strings and are not parsed as numbers.
 */
@Serializable
data class LtvRow(
  @SerialName("athlete_id") val athleteId: String = "",
  @SerialName("athlete_name") val athleteName: String = "",
  val phone: String? = null,
  @SerialName("contact_name") val contactName: String? = null,
  @SerialName("total_paid") val totalPaid: String = "0",
  val payments: Int = 0,
  @SerialName("first_payment") val firstPayment: String? = null,
  @SerialName("last_payment") val lastPayment: String? = null,
  val months: String = "1",
  @SerialName("avg_per_month") val avgPerMonth: String = "0",
  @SerialName("last_visit") val lastVisit: String? = null,
)
