/*
 * Provides one shared function that gives every item a null content type.
 */
package ru.pelvovan.app.ui.common

private object DefaultContentTypeNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
