/*
 * Content-type selector that ignores its argument and always returns null.
 */
package ru.pelvovan.app.ui.admin.sections

private object BlogNewsItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
