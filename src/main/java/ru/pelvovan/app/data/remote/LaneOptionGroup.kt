package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Группа в конструкторе брони дорожек и её дети. */
@Serializable
data class LaneOptionGroup(
    val id: String,
    val name: String = "",
    val members: List<LaneOptionKid> = emptyList(),
)
