package ru.pelvovan.app.ui.coach

/** Default items.contentType callback: every item has a null content type. */
object CoachChatBranchItemsNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item treats all items as compatible for reuse.
     */
    override operator fun invoke(item: Any?): Any? = null
}
