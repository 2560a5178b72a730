/*
 * Serializable holder for a list of admin announcements, empty by default.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

@Serializable
internal data class AdminAnnouncements(val items: List<AdminAnnouncement> = emptyList())
