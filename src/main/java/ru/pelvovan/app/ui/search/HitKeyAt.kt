/*
 * Turns a list index into an item key by applying key to the hit stored at that index.
 */
package ru.pelvovan.app.ui.search

import ru.pelvovan.app.data.remote.SearchHit

class HitKeyAt(
    val key: kotlin.jvm.functions.Function1<SearchHit, Any?>,
    val items: kotlin.collections.List<SearchHit>
) : kotlin.jvm.functions.Function1<Int, Any?> {
    
    override fun invoke(p1: Int): Any? = key(items.get(p1))
}
