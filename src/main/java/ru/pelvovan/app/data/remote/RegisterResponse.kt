package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Decoding fails if group, from or to is missing, while absent sessions, athletes or marks decode
 * as empty lists.
 */
@Serializable
data class RegisterResponse(
    val group: RegisterGroup,
    val from: String,
    val to: String,
    val sessions: List<RegisterSession> = emptyList(),
    val athletes: List<RegisterAthlete> = emptyList(),
    val marks: List<RegisterMark> = emptyList(),
)
