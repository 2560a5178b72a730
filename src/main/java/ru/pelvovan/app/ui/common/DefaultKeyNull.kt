/*
 * Provides one shared function that gives every item a null key.
 */
package ru.pelvovan.app.ui.common

private object DefaultKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
