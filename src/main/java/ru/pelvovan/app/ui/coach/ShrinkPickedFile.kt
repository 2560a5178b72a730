package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.shrinkImage

/** Shrinks the picked image before it is used. */
suspend fun shrinkPickedFile(picked: PickedFile): PickedFile = shrinkImage(picked)
