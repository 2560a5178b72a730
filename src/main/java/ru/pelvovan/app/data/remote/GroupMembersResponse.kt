/*
 * Decoded response holding group members and an optional pay month.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing pay_month key decodes as null; items has no default.
 */
@Serializable
data class GroupMembersResponse(
    val items: List<GroupMember>,
    @SerialName("pay_month") val payMonth: String? = null,
)
