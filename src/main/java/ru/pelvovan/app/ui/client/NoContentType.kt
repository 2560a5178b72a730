package ru.pelvovan.app.ui.client

/** Yields null for every item. */
internal object NoContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type makes null the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
