/*
 * Invoking it simply calls load on the held SaunaViewModel receiver.
 */
package ru.pelvovan.app.ui.admin.sections

internal class LoadAction(
    private val receiver: SaunaViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.load()
    }
}
