/*
 * immutable auth form state holding phone, password, loading flag, nullable error text and
 * selected server, each with a default
 */
package ru.pelvovan.app.ui.auth

import ru.pelvovan.app.data.remote.ServerChoice

data class AuthState(
    val phone: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val server: ServerChoice = ServerChoice.DEFAULT
)
