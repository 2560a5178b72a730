package ru.pelvovan.app.data.remote

/**
 * Запрос решения перед назначением. [reason] id причины, [confirm] строка
 * подтверждения, [message] готовый текст, [payer]/[gender] дополнительные сведения.
 */
data class AssignAsk(
    val reason: String,
    val confirm: String,
    val message: String,
    val payer: String = "",
    val gender: String = "",
)
