/*
 * Serializable hint whose absent fields decode as kind "none", null text and no children.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachFamilyHint(
    val kind: String = "none",
    val text: String? = null,
    val children: List<String> = emptyList(),
)
