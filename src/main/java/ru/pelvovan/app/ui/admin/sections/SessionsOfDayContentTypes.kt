package ru.pelvovan.app.ui.admin.sections

/**
 * Maps an index to the content type of the item at that index.
 */
private class SessionsOfDayContentTypes<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the result is contentType applied to items[i].
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
