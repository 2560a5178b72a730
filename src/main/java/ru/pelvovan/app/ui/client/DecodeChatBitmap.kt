package ru.pelvovan.app.ui.client

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.decodeThumbnail

/** Превью вложения в чате, декодированное с пределом 1200 px. */
internal suspend fun decodeChatBitmap(bytes: ByteArray): ImageBitmap =
    decodeThumbnail(bytes, 1200)
