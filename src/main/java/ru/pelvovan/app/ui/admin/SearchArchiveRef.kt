package ru.pelvovan.app.ui.admin

/** Ссылка на метод `searchArchive`. */
internal class SearchArchiveRef(private val viewModel: AdminViewModel) : Function0<Unit> {
    /**
     * Forwards with no arguments, so no search input passes through here.
     */
    override fun invoke() = viewModel.searchArchive()
}
