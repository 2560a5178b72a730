package ru.pelvovan.app.ui.coach

/** Ключ элемента списка по его индексу. */
class ItemKeyAtAny(
    private val key: (Any?) -> Any,

    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must be within items; an out-of-range index throws from List get.
     */
    override fun invoke(index: Int): Any {
        return  key(items[index])
    }
}
