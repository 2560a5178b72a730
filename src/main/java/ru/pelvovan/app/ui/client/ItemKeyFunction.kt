package ru.pelvovan.app.ui.client

/**
 * Maps a list index to the key of the item at that index.
 */
class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {

    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
