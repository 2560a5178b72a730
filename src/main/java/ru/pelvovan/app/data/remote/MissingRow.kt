/*
 * Holds one decoded record for kotlinx.serialization, with @SerialName mapping the snake_case keys
 * of the input onto camelCase properties. Date-like values such as paid_to and cert_valid_to stay
 * unparsed strings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding fails when it is absent. Nullable flags like cleared keep
 * null apart from false, while noCert, unpaid, gone and similar default to false when missing.
 */
@Serializable
data class MissingRow(
    val id: String,
    val name: String = "",
    @SerialName("birth_year") val birthYear: Int? = null,
    val parent: String = "",
    @SerialName("parent_phone") val parentPhone: String = "",
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("cert_valid_to") val certValidTo: String? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    val cleared: Boolean? = null,
    @SerialName("health_status") val healthStatus: String? = null,
    @SerialName("paid_to") val paidTo: String? = null,
    @SerialName("no_cert") val noCert: Boolean = false,
    val unpaid: Boolean = false,
    @SerialName("unpaid_months") val unpaidMonths: List<String>? = null,
    val owed: Double? = null,
    val unbilled: Boolean = false,
    @SerialName("expelled_on") val expelledOn: String? = null,
    val gone: Boolean = false,
    @SerialName("unpaid_current") val unpaidCurrent: Boolean? = null,
    @SerialName("no_docs") val noDocs: Boolean = false,
    @SerialName("reminded_cert") val remindedCert: String? = null,
    @SerialName("reminded_payment") val remindedPayment: String? = null,
    @SerialName("reminded_docs") val remindedDocs: String? = null,
)
