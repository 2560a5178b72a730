/*
 * Decodes staff image bytes into an ImageBitmap by passing them to decodeThumbnail with the value
 * 1200.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.decodeThumbnail

internal fun staffBitmap(bytes: ByteArray): ImageBitmap = decodeThumbnail(bytes, 1200)
