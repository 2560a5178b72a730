package ru.pelvovan.app.ui.admin.sections

/**
 * Private at top level, so only this file can use these entries.
 */
private enum class CallList(val title: String) { Overdue("Просрочен"), Quiet("Пропали") }
