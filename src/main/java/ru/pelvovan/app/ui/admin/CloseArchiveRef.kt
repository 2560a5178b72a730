package ru.pelvovan.app.ui.admin

/** Ссылка на метод `closeArchive` в виде функции без параметров. */
internal class CloseArchiveRef(private val viewModel: AdminViewModel) : Function0<Unit> {
    /**
     * Each call forwards to the view model captured at construction.
     */
    override fun invoke() = viewModel.closeArchive()
}
