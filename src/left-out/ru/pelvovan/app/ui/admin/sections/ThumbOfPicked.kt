package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.decodeThumbnail

// Миниатюра для предпросмотра выбранного файла.
private suspend fun thumbOfPicked(file: PickedFile) = file.bytes.decodeThumbnail(360)
