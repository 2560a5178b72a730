/*
 * No-argument callback bound to one Group; each call passes capacityOf and that group to
 * setCapacityOf.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Group

private class SetCapacityOf(
    private val group: Group,
    private val capacityOf: MutableState<Group?>
) : () -> Unit {
    override fun invoke() = setCapacityOf(capacityOf, group)
}
