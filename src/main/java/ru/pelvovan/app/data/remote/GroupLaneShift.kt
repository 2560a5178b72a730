package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Сдвиг группы по дорожкам в слоте `when`. */
@Serializable
data class GroupLaneShift(
    val group: String,
    val `when`: String,
    val from: Int? = null,
    val to: Int? = null,
    val span: Int = 1,
)
