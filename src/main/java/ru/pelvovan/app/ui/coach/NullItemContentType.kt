/*
 * Content-type getter that gives every item the same null type.
 */
package ru.pelvovan.app.ui.coach

private object NullItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
