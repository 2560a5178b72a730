package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyUnmatched

@Composable
private fun AdminMoneyContent(model: MoneyViewModel, onBack: () -> Unit, onReload: () -> Unit,
    moneyState: State<MoneyState>,
    markState: MutableState<Pair<MoneyRow, String>?>,
    pendingMarkState: MutableState<Pair<MoneyRow, String>?>,
    guessState: MutableState<Triple<MoneyRow, String, MoneyGuess>?>,
    dismissState: MutableState<MoneyUnmatched?>,
    removeState: MutableState<MoneyUnmatched?>,
    reviewOpen: MutableState<Boolean>,
    remindOpen: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        val s by moneyState
        // MoneyBody takes these lambdas by position, so their order must match its parameter
        // order. Each one only records the chosen row, month or guess in state; nothing is changed
        // until a confirm button runs.
        MoneyBody(
            s, model, onBack,
            { row, m -> markState.value = row to m },
            { row, m -> pendingMarkState.value = row to m },
            { row, m, g -> guessState.value = Triple(row, m, g) },
            { dismissState.value = it },
            { removeState.value = it },
            { reviewOpen.value = true },
            { remindOpen.value = true },
            onReload,
        )
    }
}

/**
 * Confirm pair for removing a mark. Clearing pendingMarkState, whether by cancel or after unmark,
 * ends the pending confirmation.
 */
@Composable
private fun MarkedRowActions(
    model: MoneyViewModel,
    row: MoneyRow,
    month: String,
    pendingMarkState: MutableState<Pair<MoneyRow, String>?>,
) {
    PoolButton("Отмена", { pendingMarkState.value = null }, PoolButtonVariant.Secondary)
    PoolButton("Убрать", {
        model.unmark(row, month)
        pendingMarkState.value = null
    }, isDangerous = true)
}

@Composable
private fun UnmatchedActions(
    model: MoneyViewModel,
    unmatched: MoneyUnmatched,
    removeState: MutableState<MoneyUnmatched?>,
) {
    PoolButton("Отмена", { removeState.value = null }, PoolButtonVariant.Secondary)
    // Dismiss runs before the state is cleared, using the captured unmatched value.
    PoolButton("Убрать", {
        model.dismiss(unmatched)
        removeState.value = null
    }, isDangerous = true)
}

@Composable
private fun RemindActions(
    model: MoneyViewModel,
    list: List<MoneyRow>,
    remindOpen: MutableState<Boolean>,
) {
    PoolButton("Отмена", { remindOpen.value = false }, PoolButtonVariant.Secondary)
    // The whole list is sent in one remind call, then the prompt flag is reset.
    PoolButton("Напомнить", {
        model.remind(list)
        remindOpen.value = false
    })
}
