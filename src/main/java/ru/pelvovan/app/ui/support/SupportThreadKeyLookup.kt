/*
 * Maps a list index to its item's key using the supplied key function.
 */
package ru.pelvovan.app.ui.support

class SupportThreadKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
