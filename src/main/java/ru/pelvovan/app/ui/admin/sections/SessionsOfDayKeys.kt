package ru.pelvovan.app.ui.admin.sections

/**
 * Maps an index to the key of the item at that index.
 */
private class SessionsOfDayKeys<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the key is whatever key returns for items[i].
     */
    override fun invoke(i: Int): Any = key(items[i])
}
