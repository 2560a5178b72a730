package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.Neutral700

// ──────────────────────────────────────────────────────────────────────────
// Диалог печати квитанций
// ──────────────────────────────────────────────────────────────────────────

/**
 * Что печатать: только новые квитанции или все за месяц.
 * В onPrint уходит признак «только новые» и число квитанций на лист (4 или 2).
 */
@Composable
private fun PrintPackDialog(
    fresh: Int,
    all: Int,
    onPrint: (Boolean, Int) -> Unit,
    onClose: () -> Unit,
) {
    // Only 4 or 2 is ever stored here. The choice lives only while the dialog stays composed, so
    // reopening it starts again at 4.
    var perSheet by remember { mutableStateOf(4) }
    PoolDialog(
        title = "Что печатать?",
        onDismiss = onClose,
        dismiss = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
            )
        },
    ) {
        Text(
            "По группам, между бланками линия отреза. Готовый файл откроется " +
                "просмотрщиком телефона — оттуда его и печатают.",
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text("Сколько на лист", color = Neutral700, fontSize = 12.sp, lineHeight = 15.sp)
        Spacer(Modifier.height(5.dp))
        // Segment 0 maps to 4 and segment 1 maps to 2. Any value other than 4 would show as the
        // second segment.
        PoolSegment(
            labels = listOf("По четыре", "По две"),
            selectedIndex = if (perSheet == 4) 0 else 1,
            onSelect = { perSheet = if (it == 0) 4 else 2 },
        )
        Spacer(Modifier.height(14.dp))

        // When fresh is zero or negative, this button is hidden, so onPrint(true, …) can only be
        // called while there are unprinted receipts.
        if (fresh > 0) {
            PoolButton(
                text = "Только новые · $fresh",
                onClick = { onPrint(true, perSheet) },
                fullWidth = true,
            )
            Text(
                "Те, что ещё не печатали.",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
            )
        }
        // This button is always shown, even when all is 0. It becomes the primary action when the
        // "new only" option is hidden.
        PoolButton(
            text = "Все за месяц · $all",
            onClick = { onPrint(false, perSheet) },
            variant = if (fresh > 0) PoolButtonVariant.Secondary else PoolButtonVariant.Primary,
            fullWidth = true,
        )
        // This text follows the same fresh > 0 check as the button variant above.
        Text(
            if (fresh > 0) "Когда раздают заново."
            else "Ненапечатанных нет — печатаем всю пачку.",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        Text(
            "По четыре — квитанция с QR. По две — полный бланк с «Извещением»: " +
                "это половина для кассы банка. Каждая группа печатается с нового листа.",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
