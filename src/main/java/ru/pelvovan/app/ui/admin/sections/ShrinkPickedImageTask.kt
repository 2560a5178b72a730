package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.shrinkImage

/** Сжимает выбранное изображение перед загрузкой. */
internal class ShrinkPickedImageTask(private val picked: PickedFile) {
    /** Уменьшает фото. */
    fun run(): PickedFile = shrinkImage(picked)
}
