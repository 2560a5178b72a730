package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

/**
 * Closure-editor form state. [fromTime] / [toTime] are `HH:mm` strings.
 */
@Serializable
internal data class ClosureForm(
    val from: String = "",
    val to: String = "",
    val wholeDay: Boolean = true,
    val fromTime: String = "08:00",
    val toTime: String = "22:00",
    val reason: String = "sanitary",
    val reasonText: String = "",
    val message: String = "",
    val messageEdited: Boolean = false,
    val notify: Boolean = true,
)
