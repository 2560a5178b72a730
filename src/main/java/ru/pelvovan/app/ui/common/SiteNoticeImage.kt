/*
 * Serializable holder of one URL string; the default lets input omit the field.
 */
package ru.pelvovan.app.ui.common

import kotlinx.serialization.Serializable

@Serializable
data class SiteNoticeImage(
    val url: String = "",
)
