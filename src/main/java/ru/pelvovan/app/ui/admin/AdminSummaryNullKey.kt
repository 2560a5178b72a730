/*
 * Returns null for any input item, whatever its type.
 */
package ru.pelvovan.app.ui.admin

object AdminSummaryNullKey : Function1<Any?, Nothing?> {

    override fun invoke(it: Any?) = null

}
