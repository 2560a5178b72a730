package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Результаты поиска по переписке. */
@Serializable
data class ChatSearchResponse(val items: List<ChatSearchHit> = emptyList())
