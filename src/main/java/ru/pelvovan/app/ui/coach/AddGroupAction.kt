/*
 * Zero-argument callback that binds one fixed group to the add function, so it can serve directly
 * as a click handler.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.Group

/** Passes [group] to [add]. */
internal class AddGroupAction(
    private val add: (Group) -> Unit,
    private val group: Group,
) : () -> Unit {
    override fun invoke() {
        add(group)
    }
}
