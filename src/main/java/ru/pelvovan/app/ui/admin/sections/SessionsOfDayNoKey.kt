package ru.pelvovan.app.ui.admin.sections

/**
 * Default content type of a session item: none.
 */
private object SessionsOfDayNoKey : (Any) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any): Any? = null
}
