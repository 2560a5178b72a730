package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ребёнок в подсказке. */
@Serializable
data class HintChild(
    val id: String,
    val name: String,
    @SerialName("birth_year") val birthYear: Int? = null,
    val groups: List<String>? = null,
)
