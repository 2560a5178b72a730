package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Мероприятие в представлении Staff. */
@Serializable
data class StaffEvent(
    val id: String,
    val title: String,
    val details: String? = null,
    @SerialName("starts_on") val startsOn: String,
    @SerialName("ends_on") val endsOn: String? = null,
    val price: String? = null,
    val active: Boolean = true,
    val signed: Int = 0,
    val paid: Int = 0,
    /** Обложка мероприятия. */
    @SerialName("cover_id") val coverId: String? = null,
    /** Оплата на месте. */
    @SerialName("on_site") val onSite: Boolean = false,
    /** Способ оплаты по умолчанию (fallback). */
    @SerialName("pay_mode") val payMode: String = "online",
    /** Все включённые способы оплаты мероприятия. */
    @SerialName("pay_modes") val payModesRaw: List<String> = emptyList(),
    /** Куда переводить деньги. */
    @SerialName("pay_phone") val payPhone: String? = null,
    @SerialName("pay_bank") val payBank: String? = null,
) { val payModes get() = eventPayModes(payModesRaw, payMode) }
