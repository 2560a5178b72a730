package ru.pelvovan.app.ui.coach

// Always yields null for any item.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Every item, including null, gets the same null key.
     */
    override fun invoke(o: Any?): Any? = null
}
