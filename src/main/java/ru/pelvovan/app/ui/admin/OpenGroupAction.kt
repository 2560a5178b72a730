/*
 * A zero-argument callback that passes its stored group to the view model's openGroup.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.Group

internal class OpenGroupAction(
    private val viewModel: AdminViewModel,
    private val group: Group,
) : () -> Unit {
    override fun invoke() {
        viewModel.openGroup(group)
    }
}
