/*
 * Serializable holder of a string-to-string map, which defaults to empty when the field is missing
 * from input.
 */
package ru.pelvovan.app.ui.common

import kotlinx.serialization.Serializable

@Serializable
data class SiteNoticeColor(
    val vars: Map<String, String> = emptyMap(),
)
