/*
 * Handles Firebase messaging. When a new token arrives, the device is registered with the server
 * on an IO coroutine, unless RuStore is the stored active provider or the session has no access
 * value. Incoming messages are passed to showPoolPush with the notification title and body, the
 * data map and the message id.
 */
package ru.pelvovan.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.pelvovan.app.App
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.data.remote.DeviceRequest

/** FCM: обновил токен → перерегистрируем устройство на сервере. */
class PoolMessagingService : FirebaseMessagingService() {

    private val pool: PoolContainer get() = (applicationContext as App).container

    override fun onNewToken(token: String) {
        // Если активный провайдер — RuStore, FCM-токен не регистрируем.
        if (activePushProvider(applicationContext) == PROVIDER_RUSTORE) return
        val api = pool.api
        val session = pool.session
        CoroutineScope(Dispatchers.IO).launch {
            // Without an access value the device is not registered, so this token is dropped.
            if (session.access() == null) return@launch
            // runCatching swallows failures of the role lookup and of the request, so a failed
            // registration is not retried here.
            runCatching {
                val role = session.role()
                api.registerDevice(DeviceRequest(token, app = deviceApp(role)))
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        showPoolPush(
            applicationContext, pool.session,
            message.notification?.title, message.notification?.body,
            message.data, message.messageId,
        )
    }
}
