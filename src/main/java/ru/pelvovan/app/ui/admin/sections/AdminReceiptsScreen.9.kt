package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.PoolRequest

/**
 * Offers three outcomes for a disputed receipt: accept a new amount, return sessions while keeping
 * the amount, or reject with an optional reason.
 */
@Composable
private fun DisputeDialog(
    request: PoolRequest,
    onApprove: () -> Unit,
    onMakeup: () -> Unit,
    onReject: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on request.id, so a half-typed reason is cleared when the dialog opens for another
    // request rather than carrying over.
    var reason by remember(request.id) { mutableStateOf("") }
    PoolDialog(
        title = "Сколько платить?",
        onDismiss = onClose,
        confirm = {
            PoolButton("Закрыть", onClose, variant = PoolButtonVariant.Secondary)
        },
    ) {
        Text(request.who, style = MaterialTheme.typography.titleMedium)
        // With no payload or amount this shows zero, and the period falls back to today's month.
        val amount = request.payload?.amount ?: 0
        Text(
            "Сейчас в квитанции ${money(amount)} за ${monthTitle(request.payload?.period ?: today())}. " +
                "Согласиться — суммы по месяцам в следующем окне: новая заменит квитанцию, " +
                "клиент получит её сразу. Вернуть тренировки — сумма прежняя, " +
                "тренировки лягут на баланс ребёнка.",
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
        )
        PoolButton("Согласиться и поставить сумму", onApprove, fullWidth = true)
        Spacer(Modifier.height(8.dp))
        PoolButton("Вернуть тренировки", onMakeup, variant = PoolButtonVariant.Secondary, fullWidth = true)
        Spacer(Modifier.height(14.dp))
        PoolField(
            value = reason, onValueChange = { reason = it },
            label = "Причина отказа", placeholder = "её увидит клиент, можно не заполнять",
            modifier = Modifier.fillMaxWidth(),
            singleLine = false, minLines = 2,
        )
        Spacer(Modifier.height(8.dp))
        // The reason is passed as typed and may be empty, since the field is optional.
        PoolButton(
            "Отклонить оспаривание", { onReject(reason) },
            variant = PoolButtonVariant.Secondary, destructive = true, fullWidth = true,
        )
    }
}
