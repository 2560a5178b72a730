package ru.pelvovan.app.ui.admin

/**
 * Maps a lazy-list index to the content type of the item at that index.
 */
class ArchiveContentTypeProvider<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Same indexing as the key provider. A null type is allowed.
        return contentType(items[index])
    }
}
