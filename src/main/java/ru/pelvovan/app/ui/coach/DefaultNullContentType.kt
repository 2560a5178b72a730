package ru.pelvovan.app.ui.coach

/** Тип содержимого по умолчанию для элементов списка: всегда null. */
object DefaultNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every element gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
