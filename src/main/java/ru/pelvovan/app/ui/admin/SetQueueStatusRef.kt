/*
 * A one-argument callback that forwards the received string unchanged to the view model's
 * setQueueStatus.
 */
package ru.pelvovan.app.ui.admin

/** Ссылка на метод `setQueueStatus`. */
internal class SetQueueStatusRef(private val viewModel: AdminViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = viewModel.setQueueStatus(p1)
}
