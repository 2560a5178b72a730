package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Group

/**
 * Writing shared state makes every reader of lanesFor recompose.
 */
internal class SelectLanesAction(
    private val group: Group,
    private val lanesFor: MutableState<Group?>,
) : () -> Unit {
    override fun invoke() {
        // Marks the group whose lane count is being edited
        lanesFor.value = group
    }
}
