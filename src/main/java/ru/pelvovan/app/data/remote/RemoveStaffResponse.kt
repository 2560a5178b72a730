/*
 * Holds a decoded JSON reply whose fields all take their defaults when a key is absent, so a
 * missing ok reads as true; rolesLeft comes from the key roles_left.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoveStaffResponse(
    val ok: Boolean = true,
    val reason: String? = null,
    val groups: List<GroupRef> = emptyList(),
    @SerialName("roles_left") val rolesLeft: List<String> = emptyList(),
    val blocked: Boolean = false,
)
