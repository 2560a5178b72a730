/*
 * Serializable form of category forms and media strings, both lists defaulting empty.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

@Serializable
internal data class ChecklistForm(
    val categories: List<ChecklistCategoryForm> = emptyList(),
    val media: List<String> = emptyList(),
)
