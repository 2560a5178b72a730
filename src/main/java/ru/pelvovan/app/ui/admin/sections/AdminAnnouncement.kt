/*
 * Holds one announcement record for kotlinx serialization, with its text, display window, site and
 * notification flags, effect settings and an optional SiteNotice preview.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.pelvovan.app.ui.common.SiteNotice

/**
 * Every property has a default, so input that lacks a key still decodes, and the snake_case keys
 * map through SerialName.
 */
@Serializable
data class AdminAnnouncement(
    val id: String = "",
    val title: String = "",
    val text: String = "",
    val state: String = "",
    @SerialName("show_from") val showFrom: String? = null,
    @SerialName("show_time") val showTime: String? = null,
    @SerialName("show_to") val showTo: String? = null,
    @SerialName("on_site") val onSite: Boolean = true,
    val notify: String = "none",
    val effect: String = "none",
    val effects: List<String> = emptyList(),
    @SerialName("effect_mode") val effectMode: String = "once",
    @SerialName("notified_count") val notifiedCount: Int? = null,
    val preview: SiteNotice? = null,
)
