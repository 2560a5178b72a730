package ru.pelvovan.app.ui.coach

// Maps a list index to the key of the item at that index.
private class SignupGroupKeyFn(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The index must be in 0 until items.size, or items[index] throws.
   */
  override fun invoke(
    index: Int,
  ): Any? {
    return key.invoke(items[index])
  }
}
