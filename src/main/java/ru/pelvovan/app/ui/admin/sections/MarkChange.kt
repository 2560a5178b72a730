package ru.pelvovan.app.ui.admin.sections

/**
 * Правка строки поля ввода: замена диапазона [start]..[end] на [with],
 * с выделением [selStart]..[selEnd] в новом тексте.
 */
internal data class MarkChange(
    val start: Int,
    val end: Int,
    val with: String,
    val selStart: Int,
    val selEnd: Int,
)
