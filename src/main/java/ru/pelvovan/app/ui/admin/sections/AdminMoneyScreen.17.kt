package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.monthTitle

/** Диалог снятия всех отметок об оплате за выбранный месяц. [paidIn] — число отметок за месяц. */
@Composable
private fun ClearMonthDialog(
    months: List<String>,
    preset: String,
    paidIn: (String) -> Int,
    onClear: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Если preset нет в списке, берём последний месяц.
    var month by remember { mutableStateOf(if (preset in months) preset else months.lastOrNull() ?: preset) }
    // Recomputed on every recomposition for the selected month, so the button state and summary
    // follow each tap. The remembered month has no keys, so later changes to preset or months do
    // not reset it.
    val count = paidIn(month)
    PoolDialog(
        "Снять оплаты за месяц",
        onClose,
        {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            // Clearing is disabled when the selected month has no marks. The month is passed as
            // currently selected, which may differ from preset. The dialog does not close itself
            // after onClear.
            PoolButton("Снять", { onClear(month) }, danger = true, enabled = count > 0)
        },
    ) {
        Text(
            "Уйдут отметки вместе с платежами и абонементами за этот месяц. Клиентам ничего не отправляется, а строки выписки откроются заново: тот же файл можно загрузить ещё раз.",
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Scrolls sideways so a long list of months stays on one line instead of being squeezed.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            // When months is empty, no chips are drawn and month stays equal to preset.
            for (m in months) {
                val selected = m == month
                Text(
                    shortMonth(m),
                    modifier = Modifier.clickable { month = m }.padding(horizontal = 8.dp, vertical = 8.dp),
                    color = if (selected) Cyan700 else Neutral700,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    lineHeight = 17.sp,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            if (count > 0) "${monthTitle(month)}: отметок $count — снимутся все."
            else "За ${monthTitle(month)} отметок нет.",
            color = if (count > 0) Magenta700 else Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}
