/*
 * Decodes a staff record: id, phone, name and current_role are required, while absent roles and
 * groups become empty and zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StaffMember(
    val id: String,
    val phone: String,
    val name: String,
    @kotlinx.serialization.SerialName("current_role") val currentRole: String,
    val roles: List<String> = emptyList(),
    val groups: Int = 0,
)
