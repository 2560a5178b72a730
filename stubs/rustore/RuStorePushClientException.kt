// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which is not served: its errors.
package ru.rustore.sdk.pushclient.messaging.exception

sealed class RuStorePushClientException(message: String) : RuntimeException(message) {
    class HostAppNotInstalledException : RuStorePushClientException("RuStore is not installed")
}
