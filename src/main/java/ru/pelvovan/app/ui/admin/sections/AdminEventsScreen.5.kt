package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.EventMember

@Composable
private fun MemberRow(
    member: EventMember,
    price: String,
    onPaid: (Boolean) -> Unit,
    onReceipt: (() -> Unit)?,
    onDrop: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name column the remaining width, keeping the payment text at
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(member.athleteName, style = MaterialTheme.typography.titleSmall)
                val group = member.groupName?.takeIf { it.isNotBlank() } ?: "без группы"
                val parent = member.contactName?.takeIf { it.isNotBlank() }
                val phone = member.contactPhone?.takeIf { it.isNotBlank() }?.let(::formatPhone)
                // The group always has a value, so the detail line is never empty. A blank contact
                // name or phone is dropped rather than leaving an empty segment.
                val detail = listOfNotNull(group, parent, phone).joinToString(" · ")
                Text(detail, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                // Кто записал участника.
                member.addedBy?.takeIf { it.isNotBlank() }?.let { addedBy ->
                    Text("записал $addedBy", color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
                }
            }
            Spacer(Modifier.width(10.dp))
            // Payment status depends only on paidAt. A member with a paidAmount but no paidAt
            // still shows as unpaid.
            val payInfo = if (member.paidAt != null) {
                // Сумма оплаты участника; если её нет — текущая цена события.
                val amount = money(member.paidAmount ?: price)
                // The !! relies on the paidAt null check just above.
                val date = formatDate(member.paidAt!!)
                // Сдача показывается, только если она больше нуля.
                val change = member.paidChange?.toDoubleOrNull()?.toLong() ?: 0L
                val refund = if (change > 0) "\nсдача ${money(change)} в перерасчёт" else ""
                "$amount · $date$refund"
            } else {
                "не оплачено"
            }
            Text(
                payInfo,
                color = if (member.paidAt != null) Ink else Magenta700,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
            )
        }
        FlowRow(
            Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Each state offers only the opposite action: an unpaid member gets onPaid(true), a
            // paid one gets onPaid(false).
            if (member.paidAt == null) {
                PoolButton("Оплатил", { onPaid(true) }, small = true)
            } else {
                PoolButton("Снять оплату", { onPaid(false) }, variant = PoolButtonVariant.Ghost, small = true)
            }
            // The receipt button is shown only when the caller passes a handler.
            if (onReceipt != null) {
                PoolButton("Квитанция", onReceipt, variant = PoolButtonVariant.Secondary, small = true)
            }
            PoolButton("Убрать", onDrop, variant = PoolButtonVariant.Ghost, danger = true, small = true)
        }
    }
}
