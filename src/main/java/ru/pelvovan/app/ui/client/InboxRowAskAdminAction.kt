/*
 * Click handler that prefills an admin message with a question about a make-up session.
 */
package ru.pelvovan.app.ui.client

internal class InboxRowAskAdminAction(
    private val item: InboxItem,
    private val askPrefill: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val item = item
        val askPrefill = askPrefill
        // For an athlete named A, name is " (A)"; with no athlete or no name it is empty.
        val name = item.athlete?.fullName?.let { n -> " ($n)" }.orEmpty()
        askPrefill.value = "Здравствуйте! Вопрос по отработке занятия$name: "
    }
}
