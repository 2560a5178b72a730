/*
 * Content-type function that returns null for every item it receives.
 */
package ru.pelvovan.app.ui.admin.sections

internal object NullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
