/*
 * Serializable body holding one nullable group id under the JSON key group_id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestGroupChange(
    @SerialName("group_id") val groupId: String?,
)
