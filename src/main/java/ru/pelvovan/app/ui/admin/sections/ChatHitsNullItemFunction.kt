/*
 * Ignores whatever argument it gets and returns null for every input.
 */
package ru.pelvovan.app.ui.admin.sections

private object ChatHitsNullItemFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
