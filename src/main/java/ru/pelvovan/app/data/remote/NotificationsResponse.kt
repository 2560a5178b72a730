/*
 * Wraps the notification feed list for kotlinx.serialization decoding; `items` has no default, so
 * the key must be present.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsResponse(val items: List<NotificationItem>)
