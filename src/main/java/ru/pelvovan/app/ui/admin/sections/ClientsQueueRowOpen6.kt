/*
 * Captures a ChatThread and an onOpen callback, and each no-argument invoke forwards that same
 * thread to onOpen.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.ChatThread

private class ClientsQueueRowOpen6(
	private val onOpen: (ChatThread) -> Unit,
	private val thread: ChatThread,
) : Function0<Unit> {
	override fun invoke() = onOpen(thread)
}
