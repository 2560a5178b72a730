package ru.pelvovan.app.ui.client

// Default content type of list items: none.
object NullKeyFunction : Function1<Any?, Nothing?> {

    /**
     * The item is ignored, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
