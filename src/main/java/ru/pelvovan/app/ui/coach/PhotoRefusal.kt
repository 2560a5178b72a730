package ru.pelvovan.app.ui.coach

/** Фото в формате, который анкета не принимает. */
class PhotoRefusal : Exception("Для анкеты подходит фото JPEG или PNG")
