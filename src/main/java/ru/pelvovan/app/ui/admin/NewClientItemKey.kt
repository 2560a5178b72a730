package ru.pelvovan.app.ui.admin

/** Ключ элемента списка по его индексу. */
class NewClientItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the item's key by its position. index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
