package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap

/** Decoded attachment image together with its size. */
class Thumb(val bitmap: ImageBitmap, val size: Long)
