package ru.pelvovan.app.ui.admin

/**
 * Maps a lazy-list index to the key of the item at that index.
 */
class ArchiveKeyProvider<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // The index must be within items. Keys must be unique within the list.
        return key(items[index])
    }
}
