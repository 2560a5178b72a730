package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Запись о награде. */
@Serializable
data class AwardItem(
  val id: String,
  val kind: String,
  val reason: String? = null,
  val tier: String? = null,
  val note: String? = null,
  @SerialName("session_date") val sessionDate: String? = null,
)
