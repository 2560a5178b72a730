package ru.pelvovan.app.ui.auth

/** Состояние экрана восстановления */
data class ForgotUi(
    val phone: String = "",
    val email: String = "",
    val verify: Boolean = false,
    val passport: String = "",
    val birth: String = "",
    val emailInvalid: Boolean = false,
    val birthMissing: Boolean = false,
    val retryMessage: String? = null,
    val sending: Boolean = false,
    val found: ForgotPasswordResponse? = null,
    val error: String? = null
)
