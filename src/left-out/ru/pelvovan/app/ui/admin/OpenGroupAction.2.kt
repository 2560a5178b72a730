/*
 * Wraps opening one group in a no-argument callback that calls the view model's openGroup with the
 * group it was built with.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.Group

private class OpenGroupAction(
    private val viewModel: AdminViewModel,
    private val group: Group,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openGroup(group)
    }
}
