package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Запись в персональном расписании.
 *
 * Обязательны только `ext_id`, `starts_at`, `ends_at`; остальные поля при отсутствии получают дефолты/null.
 */
@Serializable
data class PersonalBooking(
    @SerialName("ext_id") val extId: String,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ends_at") val endsAt: String,
    val status: String = "",
    @SerialName("needs_confirmation") val needsConfirmation: Boolean = false,
    @SerialName("confirm_due_at") val confirmDueAt: String? = null,
    val source: String? = null,
    val kind: String? = null,
    val title: String? = null,
    @SerialName("client_name") val clientName: String? = null,
    val phone: String? = null,
    val services: String? = null,
    val price: JsonElement? = null,
    val capacity: Int? = null,
    @SerialName("booked_count") val bookedCount: Int? = null,
    val place: String? = null,
    @SerialName("client_note") val clientNote: String? = null,
    val people: Int? = null,
    val note: String? = null,
) {
    /** Ручная запись (`source` == "manual"). */
    val manual: Boolean get() = source == "manual"

    /** Цена в рублях из `price`, если это положительное число; иначе null. */
    val rubles: Double? get() {
        val p = price ?: return null
        // JSON objects and arrays are not primitives and give null.
        if (p is JsonPrimitive) {
            // content is the unquoted text, so both 1500 and "1500" give 1500.0; JsonNull's
            // content "null" does not parse and gives null.
            val d = p.content.toDoubleOrNull()
            // Zero, negative values and NaN fail this check and give null.
            if (d != null && d > 0) return d
        }
        return null
    }
}
