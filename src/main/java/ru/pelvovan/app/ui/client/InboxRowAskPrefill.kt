/*
 * Click handler that writes a sick-leave recalculation question into askPrefill. The athlete's
 * full name is added in parentheses when the item has one.
 */
package ru.pelvovan.app.ui.client

internal class InboxRowAskPrefill(
    private val item: InboxItem,
    private val askPrefill: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val item = item
        val askPrefill = askPrefill
        val name = item.athlete?.fullName?.let { n -> " ($n)" }.orEmpty()
        askPrefill.value = "Здравствуйте! Вопрос по перерасчёту по больничному$name: "
    }
}
