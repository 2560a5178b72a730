/*
 * A stateless function object that returns null for every argument, whatever its type.
 */
package ru.pelvovan.app.ui.admin.sections

object SaunaItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
