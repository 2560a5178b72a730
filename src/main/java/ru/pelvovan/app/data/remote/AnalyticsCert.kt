/*
 * Holds one athlete's certificate record, with snake_case wire keys mapped to properties by
 * SerialName.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default of an empty string or null, so a payload missing any of these keys
 * still decodes.
 */
@Serializable
data class AnalyticsCert(
    @SerialName("athlete_id") val athleteId: String = "",
    val athlete: String = "",
    @SerialName("valid_to") val validTo: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    val cleared: Boolean? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    @SerialName("health_status") val healthStatus: String? = null,
)
