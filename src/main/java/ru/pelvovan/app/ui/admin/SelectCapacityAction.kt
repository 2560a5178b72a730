package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Group

/**
 * Writing shared state makes every reader of capacityFor recompose.
 */
internal class SelectCapacityAction(
    private val group: Group,
    private val capacityFor: MutableState<Group?>,
) : () -> Unit {
    override fun invoke() {
        // Marks the group whose capacity is being edited
        capacityFor.value = group
    }
}
