package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Один этап таймлайна (минуты — Double, могут отсутствовать). */
@Serializable
data class PoolStage(
    val title: String = "",
    val minutes: Double? = null,
    val text: String = ""
)
