package ru.pelvovan.app.ui.admin.sections

/** Итог правки: новый текст и диапазон [start]..[end] в нём. */
data class MarkEdit(val text: String, val start: Int, val end: Int)
