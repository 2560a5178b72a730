package ru.pelvovan.app.ui.admin

/**
 * Returns null for every item.
 */
object AdminCertificatesNoItemKey : (Any?) -> Nothing? {
    /**
     * Typed Nothing?, so the result can only be null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
