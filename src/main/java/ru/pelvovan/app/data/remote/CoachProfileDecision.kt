package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Решение по заявке: статус и примечание. */
@Serializable
data class CoachProfileDecision(
    val status: String,
    val note: String? = null,
    @SerialName("decided_at") val decidedAt: String? = null,
)
