/*
 * Turns a per-item key function into a non-null key lookup by list index.
 */
package ru.pelvovan.app.ui.common

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
