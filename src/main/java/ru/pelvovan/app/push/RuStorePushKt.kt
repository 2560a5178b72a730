@file:JvmName("RuStorePushKt")

package ru.pelvovan.app.push

import android.content.Context

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.pushclient.RuStorePushClient

/**
 * Stored in prefs and compared by value; renaming breaks reading existing entries.
 */
const val PROVIDER_FCM = "fcm"
const val PROVIDER_RUSTORE = "rustore"

private const val PREFS = "pool_push"
private const val KEY_PROVIDER = "provider"

/** Текущий push-провайдер из shared prefs; null — ещё не задан. */
fun activePushProvider(context: Context): String? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PROVIDER, null)

fun setActivePushProvider(context: Context, provider: String) {
    // apply() writes to disk asynchronously; in-process reads see the new value at once.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PROVIDER, provider).apply()
}

/**
 * RuStore push-токен; null — если SDK не инициализирован, пуш-сервис RuStore недоступен,
 * запрос упал или токен пустой.
 * Проверяем доступность пуш-провайдера явно (см. checkPushAvailability в SDK), чтоб не ждать токен
 * там, где его не будет.
 */
suspend fun ruStorePushToken(checkAvailability: Boolean = true): String? {
    if (!RuStorePush.initialized) return null
    return withContext(Dispatchers.IO) {
        // Timeouts and SDK errors become null; a blank token counts as none.
        runCatching {
            if (checkAvailability) {
                // Each await is capped at 10 s, so up to about 20 s with the check.
                val availability = RuStorePushClient.checkPushAvailability().await(10, TimeUnit.SECONDS)
                if (availability !is FeatureAvailabilityResult.Available) return@runCatching null
            }
            RuStorePushClient.getToken().await(10, TimeUnit.SECONDS)
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
