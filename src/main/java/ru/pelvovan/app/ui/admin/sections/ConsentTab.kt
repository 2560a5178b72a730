/*
 * Three consent answers, each pairing a key string with a Russian tab title.
 */
package ru.pelvovan.app.ui.admin.sections

internal enum class ConsentTab(public val key: String, public val title: String) {
  Allowed("allowed", "Разрешили"),
  Refused("refused", "Отказали"),
  Unasked("unasked", "Не ответили"),
}
