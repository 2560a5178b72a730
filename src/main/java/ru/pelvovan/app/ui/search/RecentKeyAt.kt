/*
 * Turns an index into a key by applying key to the recent string there.
 */
package ru.pelvovan.app.ui.search

class RecentKeyAt(
    val key: kotlin.jvm.functions.Function1<String, Any?>,
    val items: kotlin.collections.List<String>
) : kotlin.jvm.functions.Function1<Int, Any?> {
    
    override fun invoke(p1: Int): Any? = key(items.get(p1))
}
