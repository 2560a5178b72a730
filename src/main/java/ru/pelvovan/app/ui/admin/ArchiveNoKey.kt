package ru.pelvovan.app.ui.admin

/**
 * Content type used when none is given: every item gets null.
 */
object ArchiveNoKey : Function1<Any?, Nothing?> {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
