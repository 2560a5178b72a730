/*
 * Click handler that writes a fixed greeting and a question about a rejected certificate into the
 * shared ask prefill.
 */
package ru.pelvovan.app.ui.client

internal class InboxRowAskAboutReviewAction(
    private val askPrefill: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val askPrefill = askPrefill
        askPrefill.value = "Здравствуйте! Вопрос по отклонённой справке: "
    }
}
