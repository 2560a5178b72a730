package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.MutableState

/**
 * Which spot the running sauna request is saving, so only that one's button shows itself busy.
 */
class SaveSpot(private val pressed: MutableState<String?>) {
    /**
     * A null block matches whenever no spot is pressed.
     */
    fun at(block: String?): Boolean = pressed.value == block

    /** Mark this spot as saving. */
    fun press(block: String?) {
        pressed.value = block
    }
}
