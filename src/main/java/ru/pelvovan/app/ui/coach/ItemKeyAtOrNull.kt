package ru.pelvovan.app.ui.coach

// Maps a row index to the key of the item at that index.
class ItemKeyAtOrNull(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or this throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
