/*
 * Holds serializable match details. Every field has a default, so JSON with missing keys decodes
 * to empty text, false or null instead of failing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SecondParentMatch(
    val reason: String = "",
    @SerialName("can_ask") val canAsk: Boolean = false,
    val text: String = "",
    val child: String? = null,
    @SerialName("main_parent") val mainParent: String? = null,
    val gender: String? = null,
)
