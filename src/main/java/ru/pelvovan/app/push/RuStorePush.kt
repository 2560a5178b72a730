package ru.pelvovan.app.push

import android.app.Application

import ru.rustore.sdk.pushclient.RuStorePushClient

/**
 * RuStore Push SDK бутстрап. Активен, только если задан projectId; иначе [enabled] = false
 * и init ничего не делает.
 */
object RuStorePush {

    @Volatile
    var initialized: Boolean = false
        private set

    val enabled: Boolean get() = "".isNotEmpty()

    fun init(app: Application) {
        if (!enabled) return
        // If init throws, initialized stays false and token requests return null.
        runCatching {
            RuStorePushClient.init(app, projectId = "")
            initialized = true
        }
    }
}
