package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Обложка события: id вложения, превью, признак идущей заливки и номер сессии набора обложек.
 */
data class EventCover(
    val id: String?,
    val bitmap: ImageBitmap? = null,
    val uploading: Boolean = false,
    // Эпоха набора обложек.
    val session: Int = 0,
)
