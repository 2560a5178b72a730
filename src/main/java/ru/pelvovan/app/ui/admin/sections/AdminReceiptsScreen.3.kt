package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.data.remote.PoolRequest

/** Кнопки подтверждения рассылки всех квитанций; активна, только если есть что слать и автовыставление не на паузе. */
@Composable
private fun issueAllButtons(
    model: ReceiptsViewModel,
    count: Int,
    otherCount: Int,
    issueAllState: MutableState<Boolean>,
    state: State<ReceiptsState>,
) {
    PoolButton("Отмена", { issueAllState.value = false }, variant = PoolButtonVariant.Secondary)
    // The cached lambda is rebuilt only when model changes, so it keeps the issueAllState it first
    // captured. Issuing runs before the dialog closes.
    val onIssueAll = remember(model) { {
        model.issueAll(); issueAllState.value = false
    } }
    // Disabled when both counts are zero, and also while auto-issuing is paused, even if receipts
    // are waiting.
    PoolButton(
        "Разослать",
        onIssueAll,
        enabled = (count > 0 || otherCount > 0) && !state.value.autoPaused
    )
}

/** Кнопки подтверждения возобновления автовыставления. */
@Composable
private fun resumeButtons(model: ReceiptsViewModel, resumeConfirmState: MutableState<Boolean>) {
    PoolButton("Отмена", { resumeConfirmState.value = false }, variant = PoolButtonVariant.Secondary)
    // Keyed on model only, like onIssueAll. Auto-issuing resumes first, then the dialog closes.
    val onResume = remember(model) { {
        model.setAuto(true); resumeConfirmState.value = false
    } }
    PoolButton("Возобновить", onResume)
}

/** Кнопки подтверждения выставления одной квитанции. */
@Composable
private fun confirmButtons(
    manual: Boolean,
    model: ReceiptsViewModel,
    r: MoneyReceipt,
    confirmIssueState: MutableState<MoneyReceipt?>
) {
    PoolButton("Отмена", { confirmIssueState.value = null }, variant = PoolButtonVariant.Secondary)
    // manual changes only the label; both cases call issueOne.
    val label = if (manual) "Отправить" else "Выставить"
    // Keyed on r as well, so confirming after the receipt changes issues the new receipt rather
    // than the one first captured.
    val onIssue = remember(model, r) { {
        model.issueOne(r); confirmIssueState.value = null
    } }
    PoolButton(label, onIssue)
}

/** Прокручиваемое тело экрана; действия списка открывают соответствующие диалоги. */
@Composable
private fun ReceiptsScreenBodyContent(
    model: ReceiptsViewModel,
    onRefresh: () -> Unit,
    state: State<ReceiptsState>,
    selectedReceiptState: MutableState<MoneyReceipt?>,
    confirmIssueState: MutableState<MoneyReceipt?>,
    addDialogState: MutableState<Boolean>,
    issueAllState: MutableState<Boolean>,
    confirmReassignState: MutableState<PoolRequest?>,
    resumeConfirmState: MutableState<Boolean>,
) {
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        // Each callback only sets dialog state. A non-null receipt or request opens its dialog,
        // and null closes it.
        ReceiptsBody(
            state.value, model, onRefresh,
            { selectedReceiptState.value = it },
            { confirmIssueState.value = it },
            { addDialogState.value = true },
            { issueAllState.value = true },
            { confirmReassignState.value = it },
            { resumeConfirmState.value = true },
        )
    }
}
