package ru.pelvovan.app.ui.coach

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.decodeThumbnail

/**
 * A 360-px thumbnail decoded from the bytes of [file].
 */
suspend fun decodeThumbnailOf(file: PickedFile): ImageBitmap? = decodeThumbnail(file.bytes, maxPx = 360)
