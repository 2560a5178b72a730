package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Форма события; обязательны только `title` и `starts_on`. */
@Serializable
data class EventForm(
    val title: String,
    @SerialName("starts_on") val startsOn: String,
    @SerialName("ends_on") val endsOn: String? = null,
    val price: Int? = null,
    val details: String? = null,
    val active: Boolean? = null,
    @SerialName("cover_id") val coverId: String? = null,
    @SerialName("on_site") val onSite: Boolean? = null,
    @SerialName("pay_mode") val payMode: String? = null,
    @SerialName("pay_modes") val payModes: List<String>? = null,
    @SerialName("pay_phone") val payPhone: String? = null,
    @SerialName("pay_bank") val payBank: String? = null,
)
