package ru.pelvovan.app.ui.admin

/**
 * Maps an item index to the content type of the item at that index.
 */
class AdminCertificatesItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; contentType receives the item
     * itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
