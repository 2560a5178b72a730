package ru.pelvovan.app.ui.admin

/** Тип содержимого элемента списка по его индексу. */
class NewClientItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the item's content type by its position. index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
