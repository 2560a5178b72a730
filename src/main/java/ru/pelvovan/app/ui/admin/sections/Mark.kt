package ru.pelvovan.app.ui.admin.sections

/** Исход отметки: был или не был. */
internal enum class Mark(val title: String) { Was("Был"), Not("Не был") }
