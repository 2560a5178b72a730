package ru.pelvovan.app.ui.coach

/** Default items.contentType callback: every item has a null content type. */
object CoachChatHubItemsNullContentType : (Any?) -> Any? {
    /**
     * Null for every item marks all queue rows as mutually reusable.
     */
    override operator fun invoke(item: Any?): Any? = null
}
