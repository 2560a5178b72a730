/*
 * Holds text, start and end indices, and an optional message.
 */
package ru.pelvovan.app.ui.admin.sections

data class BoldEdit(
    val text: String,
    val start: Int,
    val end: Int,
    val message: String? = null,
)
