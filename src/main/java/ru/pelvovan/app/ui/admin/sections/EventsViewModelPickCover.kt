package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.decodeThumbnail
import ru.pelvovan.app.shrinkImage

/** Уменьшенная копия выбранного файла обложки. */
private suspend fun pickCoverFile(f: PickedFile): PickedFile = shrinkImage(f)

/** Уменьшенное превью обложки. */
private suspend fun pickCoverBitmap(f: PickedFile): ImageBitmap = decodeThumbnail(f.bytes, 640)
