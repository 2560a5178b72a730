/*
 * Describes one photo consent row decoded with kotlinx.serialization.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys besides id and name may be missing and then decode as null.
 */
@Serializable
data class PhotoConsentRow(
    val id: String,
    val name: String,
    @SerialName("group_name") val groupName: String? = null,
    val parent: String? = null,
    val phone: String? = null,
    @SerialName("answered_at") val answeredAt: String? = null,
    val source: String? = null,
)
