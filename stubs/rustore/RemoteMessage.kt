// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which is not served: a push message.
package ru.rustore.sdk.pushclient.messaging.model

class RemoteMessage(val messageId: String?, val data: Map<String, String>)
