/*
 * Decodes raw image bytes into an ImageBitmap thumbnail capped at 360 pixels.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.decodeThumbnail

suspend fun decodeThumbnailBytes(bytes: ByteArray): ImageBitmap? = decodeThumbnail(bytes, maxPx = 360)
