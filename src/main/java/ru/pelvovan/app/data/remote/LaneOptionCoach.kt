package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Тренер в конструкторе брони дорожек. */
@Serializable
data class LaneOptionCoach(
    val id: String,
    val name: String = "",
)
