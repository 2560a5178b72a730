package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Диапазон min..max.
 */
@Serializable
data class StartRange(
    val min: String = "",          // значение или пусто
    val max: String = "",
)
