/*
 * Maps an index to a content type by applying contentType to the recent string at that index.
 */
package ru.pelvovan.app.ui.search

class RecentContentTypeAt(
    val contentType: kotlin.jvm.functions.Function1<String, Any?>,
    val items: kotlin.collections.List<String>
) : kotlin.jvm.functions.Function1<Int, Any?> {
    
    override fun invoke(p1: Int): Any? = contentType(items.get(p1))
}
