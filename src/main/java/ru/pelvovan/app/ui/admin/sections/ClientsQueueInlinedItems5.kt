package ru.pelvovan.app.ui.admin.sections

// Yields null for every item passed in.
object ClientsQueueInlinedItems5 : Function1<Any?, Void?> {
    /**
     * Void? has no instances, so null is the only value this can return.
     */
    override fun invoke(p1: Any?) = null
}
