package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.decodeThumbnail

/** Декодирует превью загруженной фотографии. */
internal class DecodeThumbnailTask(private val file: PickedFile) {
    /** Превращает байты исходного файла в уменьшенное изображение для интерфейса. */
    fun run(): ImageBitmap = decodeThumbnail(file.bytes, 360)
}
