package ru.pelvovan.app.ui.coach

// Default content type for the signup group items: always null.
private object SignupGroupNullKey : (Any?) -> Any? {
  /**
   * This ignores the item, so every group row shares one content type.
   */
  override fun invoke(
    item: Any?,
  ): Any? {
    return null
  }
}
