/*
 * Serializes a coach profile, mapping camelCase fields to snake_case JSON keys; every field has a
 * default, so absent keys decode to empty values or null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only birthDate and photoAttachmentId are nullable; the other text fields default to empty
 * strings.
 */
@Serializable
data class CoachProfileData(
    @SerialName("full_name") val fullName: String = "",
    @SerialName("birth_date") val birthDate: String? = null,
    val specializations: List<String> = emptyList(),
    val title: String = "",
    val motto: String = "",
    @SerialName("photo_attachment_id") val photoAttachmentId: String? = null,
    // Always written, even when empty
    @EncodeDefault @SerialName("education") val education: List<CoachEducation> = emptyList(),
)
