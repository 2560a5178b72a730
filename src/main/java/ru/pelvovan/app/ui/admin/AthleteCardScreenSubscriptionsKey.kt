package ru.pelvovan.app.ui.admin

/** Returns the key for the item at the given index. */
class AthleteCardScreenSubscriptionsKey(
  private val `$key`: Function1<Any?, Any?>,
  private val `$items`: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * Throws IndexOutOfBoundsException when index falls outside the items list.
   */
  override operator fun invoke(index: Int): Any? = `$key`(`$items`[index])
}
