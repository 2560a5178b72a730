/*
 * Serializable category form whose title and items text both default empty.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

@Serializable
internal data class ChecklistCategoryForm(val title: String = "", val items: String = "")
