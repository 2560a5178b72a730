package ru.pelvovan.app.ui.admin

/**
 * Returns null for every item, so list items get no explicit key.
 */
object `NewClientScreenKt$NewClientScreen$lambda$2$0$$inlined$items$default$1` : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
