/*
 * Click callback bound to one thread; invoking it hands that thread to the view model's
 * openThread.
 */
package ru.pelvovan.app.ui.support

import ru.pelvovan.app.data.remote.SupportThread

internal class SupportThreadOpener(
    private val viewModel: SupportViewModel,
    private val thread: SupportThread,
) : () -> Unit {
    override fun invoke() = viewModel.openThread(thread)
}
