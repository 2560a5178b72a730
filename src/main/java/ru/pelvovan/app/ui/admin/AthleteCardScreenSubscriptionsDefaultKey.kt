package ru.pelvovan.app.ui.admin

/** Default content type: none for every item. */
object AthleteCardScreenSubscriptionsDefaultKey : Function1<Any?, Any?> {
  /**
   * Returning null for every item puts all items in one content type.
   */
  override operator fun invoke(item: Any?): Any? = null
}
