/*
 * Decodes one family member from JSON, where only id is required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FamilyMember(
    val id: String,
    val name: String? = null,
    @SerialName("phone") private val rawPhone: String? = null,
) {
    /**
     * Reads the JSON phone field, giving an empty string when it is missing or null.
     */
    val phone: String get() = rawPhone ?: ""
}
