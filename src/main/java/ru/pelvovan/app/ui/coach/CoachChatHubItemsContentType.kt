/*
 * Gives the content type for an index by passing items[index] to contentType.
 */
package ru.pelvovan.app.ui.coach

/** items.contentType callback. */
class CoachChatHubItemsContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
