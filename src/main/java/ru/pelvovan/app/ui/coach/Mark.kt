/*
 * Two yes/no marks, each with a Russian display title.
 */
package ru.pelvovan.app.ui.coach

internal enum class Mark(val title: String) { Was("Был"), Not("Не был") }
