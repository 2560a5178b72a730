/*
 * Click handler that stores this notification in the removingNote state. It deletes nothing
 * itself.
 */
package ru.pelvovan.app.ui.client

internal class InboxRowRemoveNoteAction(
    private val note: ru.pelvovan.app.data.remote.NotificationItem,
    private val removingNote: androidx.compose.runtime.MutableState<
        ru.pelvovan.app.data.remote.NotificationItem?>,
) : () -> Unit {
    override fun invoke() {
        val note = note
        val removingNote = removingNote
        removingNote.value = note
    }
}
