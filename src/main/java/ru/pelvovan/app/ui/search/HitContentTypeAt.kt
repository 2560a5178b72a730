/*
 * Maps a list index to a content type by applying contentType to the hit at that index in items.
 */
package ru.pelvovan.app.ui.search

import ru.pelvovan.app.data.remote.SearchHit

class HitContentTypeAt(
    val contentType: kotlin.jvm.functions.Function1<SearchHit, Any?>,
    val items: kotlin.collections.List<SearchHit>
) : kotlin.jvm.functions.Function1<Int, Any?> {
    
    /**
     * An index outside items throws from List.get.
     */
    override fun invoke(p1: Int): Any? = contentType(items.get(p1))
}
