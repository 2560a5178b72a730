package ru.pelvovan.app.ui.admin

/** Returns a content type for the item at the given index. */
class AthleteCardScreenSubscriptionsContentType(
  private val `$contentType`: Function1<Any?, Any?>,
  private val `$items`: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * Index must lie within items; the item-level function decides the type.
   */
  override operator fun invoke(index: Int): Any? = `$contentType`(`$items`[index])
}
