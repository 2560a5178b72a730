/*
 * Ignores its argument and returns null on every call, whatever it is passed.
 */
package ru.pelvovan.app.ui.admin.sections

private object ThreadNullItemFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
