/*
 * Returns null for any argument; the value passed in is never read.
 */
package ru.pelvovan.app.ui.admin.sections

private object ClientsQueueNullItemFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
