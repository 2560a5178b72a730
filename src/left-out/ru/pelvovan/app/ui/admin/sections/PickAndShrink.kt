package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.shrinkImage

// Ужимаем выбранное изображение перед загрузкой.
private suspend fun pickAndShrink(picked: PickedFile): PickedFile = picked.shrinkImage()
