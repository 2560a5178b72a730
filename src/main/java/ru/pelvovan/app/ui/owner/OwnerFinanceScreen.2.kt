package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.OwnerFinance

// --- секция «Внести расход» ------------------------------------------------

@Composable
private fun OwnerFinanceAddItem(finance: OwnerFinance, visible: MutableState<Boolean>) {
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        // «РАСХОДЫ ЗА ПЕРИОД» кикер → кнопка создания расхода.
        SectionKicker("Расходы за период")
        // The button is disabled while there are no expense categories. The caller owns the
        // visibility flag, and this code only ever sets it to true.
        PoolButton(
            title = "Внести расход",
            onClick = { visible.value = true },
            variant = PoolButtonVariant.Secondary,
            enabled = finance.categories.isNotEmpty(),
        )
        // This uses the same condition that disables the button, so a disabled button always has
        // this explanation shown under it.
        if (finance.categories.isEmpty()) {
            Text(
                "Статей расхода нет — их заводят в кабинете на сайте.",
                modifier = Modifier.padding(top = 6.dp),
                color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
}
