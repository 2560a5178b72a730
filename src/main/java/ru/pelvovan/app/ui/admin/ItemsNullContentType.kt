/*
 * A content-type function that returns null for every item.
 */
package ru.pelvovan.app.ui.admin

object ItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
