package ru.pelvovan.app.ui.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.shrinkImage

// Сжимаем фото вне главного потока.
internal suspend fun shrinkOffMain(file: PickedFile): PickedFile =
    withContext(Dispatchers.Default) { shrinkImage(file) }
