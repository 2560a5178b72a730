/*
 * One selectable rubric option: a key, a title and an optional note.
 */
package ru.pelvovan.app.ui.admin.sections

internal data class RubricChoice(val key: String, val title: String, val note: String? = null)
