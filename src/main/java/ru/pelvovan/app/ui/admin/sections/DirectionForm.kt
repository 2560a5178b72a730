package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent when decoding take those defaults.
 */
@Serializable
private data class DirectionForm(
    val title: String = "",
    val description: String = "",
    val media: List<String> = emptyList(),
    // Новое направление по умолчанию видимое.
    val active: Boolean = true,
    val linkTitle: String = "",
    val linkUrl: String = "",
)
