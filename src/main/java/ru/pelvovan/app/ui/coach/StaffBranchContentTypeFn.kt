package ru.pelvovan.app.ui.coach

// Maps a list index to the content type of the item at that index.
private class StaffBranchContentTypeFn(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * This uses the same index range as the matching key function.
   */
  override fun invoke(
    index: Int,
  ): Any? {
    return contentType.invoke(items[index])
  }
}
