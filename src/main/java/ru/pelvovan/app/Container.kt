package ru.pelvovan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

import ru.pelvovan.app.data.remote.RefreshRequest
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.TokensResponse

/** Контейнер зависимостей приложения — передаётся через CompositionLocal. */
val LocalPool = staticCompositionLocalOf<PoolContainer> {
    // Reading LocalPool without a provider above it throws instead of falling back to a default.
    error("Контейнер не подставлен в дерево композиции")
}

/** ViewModel с зависимостью от контейнера; создание через factory initializer. */
@Composable
inline fun <reified T : ViewModel> poolViewModel(noinline create: (PoolContainer) -> T): T {
    val container = LocalPool.current
    return viewModel<T>(
        factory = viewModelFactory {
            // The container is captured when the composable runs, but the initializer runs only
            // when the store has no ViewModel of this type yet.
            initializer { create(container) }
        },
    )
}

/** Версия и платформа приложения для заголовка X-Pool-App: "<версия>; <платформа>". */
val poolAppHeaderValue: String =
    "${safeHeaderPart(BuildSettings.appVersion)}; ${safeHeaderPart(BuildSettings.platform)}"

/** Заголовок приложения для серверных запросов. */
const val POOL_APP_HEADER = "X-Pool-App"

/** Заголовок фоновых запросов. */
const val POOL_BACKGROUND_HEADER = "X-Pool-Background"

/** Оставляет только ASCII-буквы, цифры и символы «.+-»; пустой результат заменяется на «0». */
private fun safeHeaderPart(value: String): String =
    value.filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in ".+-" }.ifEmpty { "0" }

/**
 * Клиент с авторизацией и авто-refresh: 401 → POST auth/refresh → повтор один раз.
 * Общий Mutex: параллельные 401 дожидаются одной общей попытки обновления.
 * Если после захвата мьютекса access() изменился, токен уже обновлён другим
 * запросом — берём его без лишнего сетевого запроса.
 * @param base провайдер актуального baseUrl.
 */
internal fun buildHttpClient(
    session: SessionStore,
    json: Json,
    base: () -> String,
): HttpClient {
    val gate = Mutex()
    val client = HttpClient(httpEngine()) {
        expectSuccess = true
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            requestTimeoutMillis = 30_000
        }
        defaultRequest {
            // This block runs on every request, so a new base URL applies without rebuilding the
            // client.
            url(base())
            contentType(ContentType.Application.Json)
            header(POOL_APP_HEADER, poolAppHeaderValue)
        }
    }
    client.plugin(HttpSend).intercept { request ->
        val sent = session.access()
        if (sent != null) request.header(HttpHeaders.Authorization, "Bearer $sent")
        val call = execute(request)
        if (call.response.status != HttpStatusCode.Unauthorized) return@intercept call
        // Без сохранённого refresh-токена повтор бессмыслен.
        if (session.refresh() == null) return@intercept call
        val newAccess = gate.withLock {
            // If another request cleared the tokens after a rejected refresh, this gives null and
            // the original 401 is returned.
            if (session.access() != sent) session.access()
            else refreshTokens(session, json, base())
        } ?: return@intercept call
        // This replaces the header set above, and the retry happens only once, so a second 401 is
        // returned as it is.
        request.headers[HttpHeaders.Authorization] = "Bearer $newAccess"
        execute(request)
    }
    return client
}

private suspend fun refreshTokens(
    session: SessionStore,
    json: Json,
    base: String,
): String? {
    // The refresh token is read again under the lock because it may have been cleared meanwhile.
    val refresh = session.refresh() ?: return null
    // This is a separate client without the interceptor, so a 401 from auth/refresh cannot start
    // another refresh.
    val plain = HttpClient(httpEngine()) {
        // A rejected status comes back as a response, not an exception, so only that path clears
        // the tokens.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        defaultRequest {
            contentType(ContentType.Application.Json)
            header(POOL_APP_HEADER, poolAppHeaderValue)
        }
    }
    return try {
        val resp = plain.post {
            // The base URL must end with a slash, so "api/" becomes "api/auth/refresh".
            url("${base}auth/refresh")
            setBody(RefreshRequest(refresh))
        }
        if (!resp.status.isSuccess()) {
            // Refresh отклонён сервером (4xx): сбрасываем токены; ошибки сервера их не стирают.
            if (resp.status.value in 400..499) session.setTokens(null, null)
            null
        } else {
            // Сохраняем новую пару токенов и возвращаем access-токен.
            val tokens = json.decodeFromString(TokensResponse.serializer(), resp.bodyAsText())
            session.saveRefreshed(tokens)
            tokens.accessToken
        }
    } catch (_: Throwable) {
        // Ошибки сети и разбора ответа токены не стирают.
        null
    } finally {
        // A new client is built for each attempt, so it is closed on every path.
        plain.close()
    }
}
