/*
 * Holds one athlete record decoded by kotlinx.serialization from snake_case JSON keys; only id and
 * first_name must be present, and every other field falls back to null, false, zero or an empty
 * list. The getter-only properties have no backing field, so they are computed on each read and
 * are not serialized; expelledNow treats a null groups list the same as an empty one.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Спортсмен. Обязательны только id и имя, остальные поля optional с дефолтами.
 */
@Serializable
data class Athlete(
    val id: String,
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("is_self") val isSelf: Boolean = false,
    val groups: List<GroupRef>? = null,
    val subscription: Subscription? = null,
    @SerialName("paid_until") val paidUntil: String? = null,
    @SerialName("months_ahead") val monthsAhead: Int = 0,
    @SerialName("makeup_left") val makeupLeft: Int = 0,
    @SerialName("cert_valid_to") val certValidTo: String? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    val cleared: Boolean? = null,
    @SerialName("health_status") val healthStatus: String? = null,
    @SerialName("documents_ok") val documentsOk: Boolean = false,
    @SerialName("documents_missing") val documentsMissing: List<String> = emptyList(),
    @SerialName("pending_request") val pendingRequest: PendingRequest? = null,
    @SerialName("photo_consent") val photoConsent: Boolean? = null,
    @SerialName("photo_consent_at") val photoConsentAt: String? = null,
    @SerialName("parent_role") val parentRole: String? = null,
    @SerialName("main_parent") val mainParent: String? = null,
    val expelled: ExpelledInfo? = null,
) {
    /**
     * Puts the last name before the first name and drops a null last name, so lastName "Petrov"
     * with firstName "Ivan" gives "Petrov Ivan", while a null lastName gives just "Ivan".
     */
    val fullName: String get() = listOfNotNull(lastName, firstName).joinToString(" ")

    /** Роль родителя — guardian. */
    val guarded: Boolean get() = parentRole == "guardian"

    /** Сведения об исключении, если у спортсмена нет групп; иначе null. */
    val expelledNow: ExpelledInfo?
        get() = if (expelled == null || groups?.isNotEmpty() == true) null
        else expelled
}
