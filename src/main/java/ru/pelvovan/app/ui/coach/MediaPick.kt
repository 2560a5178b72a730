package ru.pelvovan.app.ui.coach

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.PickedFile

/** Выбранный файл, признак видео и миниатюра, если она есть. */
internal class MediaPick(val file: PickedFile, val video: Boolean, val thumb: ImageBitmap?)
