/*
 * Returns null for every argument and never looks at the value given.
 */
package ru.pelvovan.app.ui.admin.sections

private object StaffThreadNullItemFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
