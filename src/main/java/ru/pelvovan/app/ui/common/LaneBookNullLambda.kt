/*
 * Content-type function that returns null for any input, so all rows share one type.
 */
package ru.pelvovan.app.ui.common

object LaneBookNullLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
