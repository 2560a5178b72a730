/*
 * Fills the shared ask state with text makeupAskPrefill builds from the item's athlete, which may
 * be null.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState

// Подставляет готовый текст вопроса об отработке.
private class AskPrefillAction(
    private val item: InboxItem,
    private val askPrefillState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        askPrefillState.value = makeupAskPrefill(item.athlete)
    }
}
