package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ребёнок, известный поддержке: имя и номер аккаунта (account_no).
 *  Оба поля необязательны. */
@Serializable
data class SupportKnownKid(
    val name: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
)
