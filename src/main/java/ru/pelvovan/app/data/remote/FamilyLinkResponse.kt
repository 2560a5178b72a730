/*
 * Decoded link reply; an absent ok defaults to true and an absent family to an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FamilyLinkResponse(
    val ok: Boolean = true,
    val family: List<FamilyMember> = emptyList(),
)
