package ru.pelvovan.app.ui.client

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.decodeThumbnail

/** Обложка события, декодированная с пределом 960 px. */
internal suspend fun decodeEventCoverBitmap(bytes: ByteArray): ImageBitmap =
    decodeThumbnail(bytes, 960)
