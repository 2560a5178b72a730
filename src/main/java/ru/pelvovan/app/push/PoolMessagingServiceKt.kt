package ru.pelvovan.app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.pelvovan.app.BuildConfig
import ru.pelvovan.app.MainActivity
import ru.pelvovan.app.R
import ru.pelvovan.app.androidContext
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.DeviceRequest
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.work.prefetchShiftNow

private val SHOW_ONLY_KEYS = setOf("title", "body")

private const val PUSH_FALLBACK_TEXT = "Новое уведомление"

private const val SILENT_PREFETCH = "shift_prefetch"

/** Показывает пуш из уже извлечённых полей. */
fun showPoolPush(
    context: Context,
    session: SessionStore,
    title: String?,
    body: String?,
    data: Map<String, String>,
    messageId: String?,
) {
    // без сессии пуш не показываем
    if (runBlocking { session.access() } == null) return
    // фоновый прогрев графика: показывать нечего, только запускаем загрузку
    if (data["type"] == SILENT_PREFETCH) {
        prefetchShiftNow(context)
        return
    }
    // пустой заголовок/текст — подставляем имя приложения и текст по умолчанию
    val notifTitle = title?.takeIf { it.isNotBlank() } ?: context.getString(R.string.app_name)
    val notifBody = body?.takeIf { it.isNotBlank() } ?: PUSH_FALLBACK_TEXT
    val notificationId = data["notificationId"]
    val launch = Intent(context, MainActivity::class.java).apply {
        // SINGLE_TOP hands the intent to an existing top MainActivity instead of creating another.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // title/body в extras не кладём
        data.forEach { (k, v) -> if (k !in SHOW_ONLY_KEYS) putExtra(k, v) }
    }
    // Both ids null gives 0, so all such pushes share one notification and one PendingIntent. The
    // same notificationId replaces the earlier notification.
    val requestCode = (notificationId ?: messageId).hashCode()
    val pending = PendingIntent.getActivity(
        context, requestCode, launch,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // On Android 8+ the notification shows only if a channel "pool" exists.
    val notification = NotificationCompat.Builder(context, "pool")
        .setSmallIcon(R.drawable.ic_launcher_foreground)
        .setContentTitle(notifTitle)
        .setContentText(notifBody)
        .setStyle(NotificationCompat.BigTextStyle().bigText(notifBody))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pending)
        .build()
    context.getSystemService(NotificationManager::class.java)
        .notify(requestCode, notification)
}

/**
 * Регистрирует push-токен на бэкенде: сначала RuStore, при неудаче — FCM
 * (если сборка с Firebase). После успешной регистрации одного канала токен
 * другого канала снимается через `notifications/devices/remove`.
 * Ошибка регистрации FCM передаётся в [onError].
 */
fun sendPushToken(api: ApiService, role: String?, onError: (Throwable) -> Unit = {}) {
    val context = androidContext // Application-контекст
    // Fire-and-forget: the caller returns at once, and the coroutine is not tied to any lifecycle.
    CoroutineScope(Dispatchers.IO).launch {
        val app = deviceApp(role)
        val ruToken = ruStorePushToken()
        // 1. RuStore: канал активен, если SDK выдал токен и бэкенд ответил
        // HTTP 2xx с "ok":true в теле.
        if (ruToken != null) {
            val ok = runCatching {
                val resp = api.registerDevice(DeviceRequest(ruToken, app = app, provider = "rustore"))
                // Spaces are stripped so that "ok": true also matches. Any exception counts as
                // failure and falls through to FCM.
                resp.status.isSuccess() &&
                    resp.bodyAsText().replace(" ", "").contains("\"ok\":true")
            }.getOrDefault(false)
            if (ok) {
                setActivePushProvider(context, "rustore")
                // снимаем FCM-токен, если он есть
                firebaseToken()?.let { removeDevice(api, it) }
                return@launch
            }
        }
        // 2. FCM: канал сохраняем только при успешной регистрации
        if (!BuildConfig.HAS_FIREBASE) return@launch
        val token = firebaseToken() ?: return@launch
        val result = runCatching { api.registerDevice(DeviceRequest(token, app = app)) }
        // Success here means only that no exception was thrown. The HTTP status is not checked,
        // unlike the RuStore branch.
        if (result.isSuccess) {
            setActivePushProvider(context, "fcm")
            // снимаем токен RuStore, если SDK его выдал
            ruToken?.let { removeDevice(api, it) }
        }
        // onError gets only the registration exception. A missing FCM token returns earlier
        // without calling it.
        result.exceptionOrNull()?.let(onError)
    }
}

/** Текущий FCM-токен или null (нет Firebase, ошибка или таймаут). */
private suspend fun firebaseToken(): String? {
    if (!BuildConfig.HAS_FIREBASE) return null
    // Таймаут — защита от зависшего getToken.
    return withTimeoutOrNull(10_000) {
        // The listener can fire after the 10 s timeout has cancelled the wait. isActive skips
        // resuming in that case.
        suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (cont.isActive) cont.resume(if (task.isSuccessful) task.result else null)
            }
        }
    }
}

/** Удаляет токен на бэкенде через `POST notifications/devices/remove`; ошибки игнорируются. */
private suspend fun removeDevice(api: ApiService, token: String) {
    runCatching { api.client.request("notifications/devices/remove") {
            method = HttpMethod.Post
            setBody(buildJsonObject { put("token", token) })
        } }
}

/**
 * `app` устройства по роли: служебные роли → "admin", тренер → "coach",
 * остальные (и отсутствующая роль) → "client".
 */
fun deviceApp(role: String?): String = when (role) {
    "support", "accountant", "admin", "owner", "sauna" -> "admin"
    "coach" -> "coach"
    else -> "client"
}

/**
 * При выходе снимает на бэкенде токены обоих каналов (FCM и RuStore).
 * Всё ограничено общим таймаутом 5 секунд, ошибки игнорируются.
 */
suspend fun removePushToken(api: ApiService) {
    runCatching {
        // One 5 s limit covers both removals. firebaseToken alone may wait up to 10 s, so a slow
        // FCM lookup can leave the RuStore token unremoved.
        withTimeoutOrNull(5_000) {
            // FCM
            firebaseToken()?.let { removeDevice(api, it) }
            // RuStore
            ruStorePushToken(false)?.let { removeDevice(api, it) }
        }
    }
}
