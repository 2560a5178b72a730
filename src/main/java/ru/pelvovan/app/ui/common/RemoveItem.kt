package ru.pelvovan.app.ui.common

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.NotificationItem

/**
 * Marks this item for removal, replacing any item marked before.
 */
private class RemoveItem(
    private val item: NotificationItem,
    private val removing: MutableState<NotificationItem?>,
) : () -> Unit {
    override fun invoke() {
        removing.value = item
    }
}
