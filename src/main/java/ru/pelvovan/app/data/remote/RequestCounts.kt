package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Счётчики заявок: ожидающие и вернувшиеся.
 */
@Serializable
data class RequestCounts(
    val pending: Int = 0,
    val returned: Int = 0,
)
