package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.decodeThumbnail

// Миниатюра для предпросмотра из байтов изображения.
private suspend fun thumbFromBytes(bytes: ByteArray) = bytes.decodeThumbnail(360)
