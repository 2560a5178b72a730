/*
 * Wraps HallViewModel.refresh as a no-argument callback, forwarding each invocation.
 */
package ru.pelvovan.app.ui.admin.sections

internal class RefreshHallAction(private val model: HallViewModel) : () -> Unit {
    override fun invoke() = model.refresh()
}
