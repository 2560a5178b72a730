package ru.pelvovan.app.ui.admin

/** Resolves a [items] index to its [contentType], as an indexable [items] call requires. */
private class TwinPairContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same bounds rule as the key lookup: items must match the list's item count.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
