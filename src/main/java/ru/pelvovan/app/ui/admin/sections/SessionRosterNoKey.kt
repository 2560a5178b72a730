package ru.pelvovan.app.ui.admin.sections

/**
 * Default content type of a roster item: none.
 */
private object SessionRosterNoKey : (Any) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any): Any? = null
}
