/*
 * Serializable event result; missing id or announced keys decode to their defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EventCreated(
    val id: String = "",              // id созданного события
    val announced: Int = 0,
)
