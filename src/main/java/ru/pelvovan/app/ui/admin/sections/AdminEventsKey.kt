package ru.pelvovan.app.ui.admin.sections

/** Maps a row index to the key of the item at that index. */
internal class AdminEventsKey(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * Throws when idx is outside items; the key function never yields null.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
