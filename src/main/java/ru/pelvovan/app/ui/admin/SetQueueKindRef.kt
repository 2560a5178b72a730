/*
 * A one-argument callback that forwards the received string unchanged to the view model's
 * setQueueKind.
 */
package ru.pelvovan.app.ui.admin

/** Ссылка на метод `setQueueKind`. */
internal class SetQueueKindRef(private val viewModel: AdminViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = viewModel.setQueueKind(p1)
}
