/*
 * Serializable link made of a URL, a label and an external flag; each field has a default, so any
 * of them may be absent from input.
 */
package ru.pelvovan.app.ui.common

import kotlinx.serialization.Serializable

@Serializable
data class SiteNoticeLink(
    val url: String = "",
    val label: String = "",
    val external: Boolean = false,
)
