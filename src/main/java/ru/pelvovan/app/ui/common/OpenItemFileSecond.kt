package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.NotificationItem

/**
 * Opens a file by id, using the captured item's title as label.
 */
private class OpenItemFileSecond(
    private val viewModel: NotificationsFeedViewModel,
    private val item: NotificationItem,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.openFile(id, item.title)
    }
}
