package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Найденная запись переписки: [kind] — office, staff или team. */
@Serializable
data class ChatSearchHit(
    val id: String = "",
    val kind: String = "",
    @SerialName("client_id") val clientId: String = "",
    val title: String? = null,
)
