package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Строка списка диалогов чата. */
@Serializable
data class ChatThread(
    @SerialName("client_id") val clientId: String,
    val name: String? = null,
    val phone: String = "",
    @SerialName("last_body") val lastBody: String? = null,
    @SerialName("last_from_staff") val lastFromStaff: Boolean? = null,
    @SerialName("last_at") val lastAt: String? = null,
    val waiting: Int = 0,
    @SerialName("answered_by") val answeredBy: String? = null,
    val kids: String? = null,
)
