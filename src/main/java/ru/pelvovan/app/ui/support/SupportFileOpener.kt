/*
 * Passes a file id to the view model's openFile with a fixed Russian caption.
 */
package ru.pelvovan.app.ui.support

internal class SupportFileOpener(
    private val model: SupportViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        model.openFile(id, "Файл из переписки")
    }
}
