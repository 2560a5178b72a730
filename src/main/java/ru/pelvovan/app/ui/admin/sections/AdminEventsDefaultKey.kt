package ru.pelvovan.app.ui.admin.sections

/** Default per-item lambda: yields null for every item. */
internal class AdminEventsDefaultKey : (Any?) -> Any? {
    /**
     * The item is ignored; every call returns null.
     */
    override fun invoke(item: Any?): Any? = null
}
