/*
 * Invoking it simply calls openForm on the held SaunaViewModel receiver.
 */
package ru.pelvovan.app.ui.admin.sections

internal class OpenFormAction(
    private val receiver: SaunaViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.openForm()
    }
}
