package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Подробности пересечения подписок. Все поля необязательны: по умолчанию пустые строки и нули.
 */
@Serializable
data class OverlapDetails(
    val reason: String = "",
    val confirm: String = "",
    val month: String = "",
    val subscriptions: Int = 0,
    val paid: Double = 0.0,
    val billed: Double = 0.0,
    val adding: Double = 0.0,
    val over: Double = 0.0,
)
