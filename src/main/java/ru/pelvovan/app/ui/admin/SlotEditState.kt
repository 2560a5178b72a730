package ru.pelvovan.app.ui.admin

/** Состояние редактора слота. */
data class SlotEditState(
    val message: String? = null,
    val error: String? = null,
    val lanes: Int = 4,
    val lanesLoaded: Boolean = false,
)
