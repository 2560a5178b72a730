package ru.pelvovan.app.ui.admin

/**
 * Maps an item index to the key of the item at that index.
 */
class AdminCertificatesItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; key receives the item itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
