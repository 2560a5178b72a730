package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ответ API при снятии дисциплинарной меры. */
@Serializable
data class UnwarnResponse(
    val ok: Boolean,
    val kind: String,
    @SerialName("makeup_revoked") val makeupRevoked: Boolean = false,
)
