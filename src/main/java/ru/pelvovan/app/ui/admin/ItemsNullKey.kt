/*
 * A key function that returns null for any item it gets.
 */
package ru.pelvovan.app.ui.admin

object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
