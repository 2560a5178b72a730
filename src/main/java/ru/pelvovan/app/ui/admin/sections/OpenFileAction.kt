/*
 * Takes a file id and calls model.openFile with that id and a fixed label string.
 */
package ru.pelvovan.app.ui.admin.sections

private class OpenFileAction(private val model: ChatsViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        model.openFile(id, "Файл из переписки")
    }
}
