package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Absent defaulted fields decode as false or empty; other absent fields fail decoding.
 */
@Serializable
data class TokensResponse(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val role: String,
    val isNew: Boolean = false,
    // Multi-role; empty when the field is missing from the response
    val roles: List<String> = emptyList(),
    val passwordIsDefault: Boolean = false,
)
