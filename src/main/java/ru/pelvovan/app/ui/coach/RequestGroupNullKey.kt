package ru.pelvovan.app.ui.coach

// Default content type for the request items: always null.
internal object RequestGroupNullKey : (Any?) -> Any? {
  /**
   * This ignores the item, so every request row shares one content type.
   */
  override fun invoke(
    item: Any?,
  ): Any? {
    return null
  }
}
