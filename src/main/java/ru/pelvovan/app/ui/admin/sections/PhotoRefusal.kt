package ru.pelvovan.app.ui.admin.sections

/** Thrown when a picked photo is neither JPEG nor PNG. */
private class PhotoRefusal :
    Exception("Для сайта подходит фото JPEG или PNG")
