package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Список клиентов. */
@Serializable
data class ClientsResponse(val items: List<ClientRow> = emptyList())
