/*
 * Phone-login reply; any field missing from the input decodes to ok true, an empty phone or a null
 * released account.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginPhoneResponse(
    val ok: Boolean = true,
    val phone: String = "",
    val released: ReleasedAccount? = null,
)
