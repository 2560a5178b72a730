/*
 * A singleton function value that returns null for any item passed in.
 */
package ru.pelvovan.app.ui.owner

private object CoachMoneyItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
