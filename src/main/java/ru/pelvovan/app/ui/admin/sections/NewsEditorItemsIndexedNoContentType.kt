package ru.pelvovan.app.ui.admin.sections

/**
 * Index-to-content-type lookup for photos that always returns null.
 */
private class NewsEditorItemsIndexedNoContentType(private val data: List<DraftImage>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only for its index check; there is no content type.
        data[index]
        return null
    }
}
