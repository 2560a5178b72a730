/*
 * Keeps a ChatStaffThread row and its onOpen callback, and each no-argument call passes that
 * stored row to onOpen.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.ChatStaffThread

private class StaffQueueRowOpen7(
	private val onOpen: (ChatStaffThread) -> Unit,
	private val row: ChatStaffThread,
) : Function0<Unit> {
	override fun invoke() = onOpen(row)
}
