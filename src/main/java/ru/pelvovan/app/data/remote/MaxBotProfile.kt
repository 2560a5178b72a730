/*
 * Serializable profile of one MAX bot, as listed in MaxBotState.bots; absent fields decode to
 * their defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MaxBotProfile(
    val id: String = "",
    val name: String? = null,
    val on: Boolean = false,
)
