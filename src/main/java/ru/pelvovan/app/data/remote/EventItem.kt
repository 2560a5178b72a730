/*
 * Holds one event decoded from JSON by kotlinx.serialization, mapping snake_case keys to Kotlin
 * properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, title and startsOn lack defaults, so decoding fails when any of them is absent.
 */
@Serializable
data class EventItem(
    val id: String,
    val title: String,
    val details: String? = null,
    @SerialName("starts_on") val startsOn: String,
    @SerialName("ends_on") val endsOn: String? = null,
    val price: String? = null,
    val active: Boolean = true,
    val mine: List<EventSignup> = emptyList(),
    @SerialName("cover_id") val coverId: String? = null,
    @SerialName("pay_mode") val payMode: String = "online",
    @SerialName("pay_modes") val payModesRaw: List<String> = emptyList(),
    @SerialName("pay_phone") val payPhone: String? = null,
    @SerialName("pay_bank") val payBank: String? = null,
) {
    /**
     * Recomputed from both pay-mode fields on each access and has no backing field, so it is never
     * serialized.
     */
    val payModes: List<String> get() = eventPayModes(payModesRaw, payMode)
}
