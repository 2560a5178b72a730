/*
 * Holds the announcements screen state: the loading flag, error text, loaded list, opened
 * announcement and its image.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap

data class AnnouncementsState(
    val loading: Boolean = true,
    val error: String? = null,
    val items: List<AdminAnnouncement> = emptyList(),
    val open: AdminAnnouncement? = null,
    val image: ImageBitmap? = null,
)
