package ru.pelvovan.app.ui.admin

/** Resolves a [items] index to its [key], as an indexable [items] call requires. */
private class TwinPairKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
