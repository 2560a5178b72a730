package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState

// Чисто локальное UI-подтверждение: отмечаем ожидание подтверждения оплаты.
private class PaidAction(
    private val paidWaitState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This only changes local state; nothing is sent to the view model.
        paidWaitState.value = true
    }
}
