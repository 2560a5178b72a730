package ru.pelvovan.app.ui.coach

/** Default getter for items(): returns null for every item. */
private object NullItemKey : (Any) -> Any? {
    /**
     * A null key makes lazy lists fall back to the item's position as its key.
     */
    override fun invoke(item: Any): Any? = null
}
