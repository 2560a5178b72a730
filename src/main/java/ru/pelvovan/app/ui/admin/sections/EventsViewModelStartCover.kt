package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap

import ru.pelvovan.app.decodeThumbnail

/**
 * Уменьшенное превью снятого кадра обложки.
 */
private suspend fun startCoverBitmap(bytes: ByteArray): ImageBitmap = decodeThumbnail(bytes, 640)
