package ru.pelvovan.app.data.remote

/**
 * Вопрос о перехлёсте: текст [message] от сервера и подробности [details].
 */
data class OverlapAsk(val message: String, val details: OverlapDetails)
