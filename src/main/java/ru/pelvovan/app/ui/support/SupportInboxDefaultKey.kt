/*
 * Key function that returns null for every item it is given.
 */
package ru.pelvovan.app.ui.support

object SupportInboxDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
