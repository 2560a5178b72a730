package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

// This part draws the photo consent row: the consent state, its tag, and the allow and deny buttons.
@Composable
private fun PhotoConsentRow(allowed: Boolean?, onSet: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The row is top-aligned, so the 2 dp top padding lowers the caption slightly against the
        // tag column.
        Text("Съёмка", Modifier.width(96.dp).padding(top = 2.dp), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        Spacer(Modifier.width(14.dp))
        // Weight gives the column all the width left after the fixed caption and spacer.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Consent has three states. Null means the parent was never asked; it is kept apart
            // from a refusal and shown as waiting rather than critical.
            val label = when (allowed) { true -> "съёмка разрешена"; false -> "отказ от съёмки"; null -> "не спрашивали" }
            val status = when (allowed) { true -> RowStatus.Ok; false -> RowStatus.Crit; null -> RowStatus.Wait }
            Tag(label, status)
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each button is disabled only when it would set the value already recorded. With
                // null (never asked), both stay enabled, and either can switch a recorded answer
                // to the other.
                PoolButton("Разрешена", { onSet(true) }, PoolButtonVariant.Ghost, enabled = allowed != true, compact = true)
                PoolButton("Отказ", { onSet(false) }, PoolButtonVariant.Ghost, enabled = allowed != false, compact = true)
            }
            Text(
                "Со слов родителя. Тренер увидит эту отметку, когда будет отправлять фото.",
                Modifier.padding(top = 4.dp),
                color = Neutral700,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
            )
        }
    }
}
