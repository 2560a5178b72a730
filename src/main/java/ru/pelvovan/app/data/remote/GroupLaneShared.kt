package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Два списка для слота `when`: общие группы и общие дорожки. */
@Serializable
data class GroupLaneShared(
    val `when`: String,
    val groups: List<String> = emptyList(),
    val lanes: List<Int> = emptyList(),
)
