/*
 * Groups coach and admin support recipients with their counts; each field has a default, so keys
 * missing from the input decode to those defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportRecipients(
    val coaches: List<SupportPerson> = emptyList(),
    val admins: List<SupportPerson> = emptyList(),
    val counts: SupportRecipientCounts = SupportRecipientCounts(),
)
