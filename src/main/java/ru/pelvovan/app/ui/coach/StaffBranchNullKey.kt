package ru.pelvovan.app.ui.coach

// Default content type for the staff chat list items: always null.
private object StaffBranchNullKey : (Any?) -> Any? {
  /**
   * This ignores the item, so every staff row shares one content type.
   */
  override fun invoke(
    item: Any?,
  ): Any? {
    return null
  }
}
