/*
 * Key function that ignores its item and always returns null.
 */
package ru.pelvovan.app.ui.admin

object NewClientNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
