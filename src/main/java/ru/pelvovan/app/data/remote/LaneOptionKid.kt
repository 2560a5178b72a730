package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Краткое представление ребёнка. */
@Serializable
data class LaneOptionKid(
    val id: String,
    val name: String,
)
