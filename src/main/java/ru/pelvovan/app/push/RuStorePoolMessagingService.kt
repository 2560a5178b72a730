/*
 * Receives RuStore push callbacks. A new token, or a host-app-not-installed error, leads to
 * re-registering the device through sendPushToken on an IO coroutine. Messages go to showPoolPush
 * with the title and body read from the data map rather than from a notification payload.
 */
package ru.pelvovan.app.push

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.pelvovan.app.App
import ru.pelvovan.app.PoolContainer
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

/**
 * Сборка для RuStore: пуши приходят через RuStorePushClient.
 * - onNewToken → перерегистрируем устройство на сервере;
 * - onMessageReceived → показываем тот же нативный пуш, что и FCM-путь.
 */
class RuStorePoolMessagingService : RuStoreMessagingService() {

    private val pool: PoolContainer get() = (applicationContext as App).container

    override fun onNewToken(token: String) = reRegister()

    override fun onMessageReceived(message: RemoteMessage) {
        showPoolPush(
            applicationContext, pool.session,
            message.data["title"], message.data["body"],
            message.data, message.messageId,
        )
    }

    /**
     * На первой [RuStorePushClientException.HostAppNotInstalledException] перерегистрируем
     * устройство, если активный провайдер — RuStore.
     */
    override fun onError(errors: List<RuStorePushClientException>) {
        if (errors.isEmpty()) return
        // Only the first HostAppNotInstalledException is acted on, because the return after it
        // ends the loop. So each callback re-registers at most once, and other exception types are
        // ignored.
        for (e in errors) {
            if (e is RuStorePushClientException.HostAppNotInstalledException) {
                if (activePushProvider(applicationContext) == PROVIDER_RUSTORE) {
                    reRegister()
                }
                return
            }
        }
    }

    private fun reRegister() {
        val session = pool.session
        val api = pool.api
        CoroutineScope(Dispatchers.IO).launch {
            // As in the FCM service, nothing is sent while the session has no access value.
            if (session.access() == null) return@launch
            sendPushToken(api, session.role())
        }
    }
}
