package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * Paths have no leading slash, so each one resolves relative to the client's base URL, if one is
 * configured.
 */
class ApiService(internal val client: HttpClient) {
    suspend fun login(body: LoginRequest): TokensResponse =
        client.post("auth/login") { setBody(body) }.body()

    /**
     * Returns the raw HttpResponse with no body read, so checking the status is up to the caller.
     */
    suspend fun changePassword(body: ChangePasswordRequest) =
        client.post("auth/password") { setBody(body) }

    /** Переключить активную роль. */
    suspend fun switchRole(role: String): SwitchRoleResponse =
        client.post("auth/role") { setBody(SwitchRoleRequest(role)) }.body()

    /** Server-side logout по refresh-токену. */
    suspend fun logout(refreshToken: String) =
        client.post("auth/logout") { setBody(RefreshRequest(refreshToken)) }

    /** Обмен refresh-JWT на свежую пару access+refresh. */
    suspend fun refresh(body: RefreshRequest): TokensResponse =
        client.post("auth/refresh") { setBody(body) }.body()

    /** Профиль текущего пользователя. */
    suspend fun me(): Me =
        client.get("auth/me").body()

}
