package ru.pelvovan.app.ui.auth

/** Состояние экрана восстановления */
data class ForgotUi(
    val phone: String = "",
    val email: String = "",
    val verify: Boolean = false,
    val passport: String = "",
    val birth: String = "",
    val emailWrong: Boolean = false,
    val birthWrong: Boolean = false,
    val mismatch: String? = null,
    val sending: Boolean = false,
    val answer: ForgotPasswordResponse? = null,
    val error: String? = null
)
