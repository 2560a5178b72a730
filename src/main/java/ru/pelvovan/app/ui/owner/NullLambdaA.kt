/*
 * A single shared function object that ignores its argument and always returns null.
 */
package ru.pelvovan.app.ui.owner

internal object NullLambdaA : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
