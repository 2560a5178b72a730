/*
 * Function object that ignores its argument, including null, and always returns null.
 */
package ru.pelvovan.app.ui.admin.sections

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
