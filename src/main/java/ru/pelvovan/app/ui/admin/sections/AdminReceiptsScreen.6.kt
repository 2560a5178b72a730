package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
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
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.ui.admin.KidNameText

// Draws one receipt row: the payer name and amount, the group and contact line, status tags and buttons.
@Composable
private fun ReceiptRow(
    receipt: MoneyReceipt,
    enabled: Boolean,
    onEdit: () -> Unit,
    onOpen: () -> Unit,
    onSend: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                KidNameText(
                    name = getFullName(receipt),
                    accountNo = receipt.accountNo,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A missing group shows a placeholder, while a null or blank contact is dropped
                // along with its separator.
                Text(
                    listOf(
                        receipt.groupName ?: "без группы",
                        receipt.contactName?.takeIf { it.isNotBlank() },
                    ).filterNotNull().joinToString(" · "),
                    Modifier.padding(top = 3.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            Text(money(shownAmount(receipt)), color = Ink, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(8.dp))
        // Copied into a local so the null check in the branch below lets it be passed to
        // formatDate as non-null.
        val printedAt = receipt.printedAt
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only the first matching branch shows, so order sets priority: a paid row without an
            // id counts as paid before any start-date or not-issued check, and the printed date
            // shows only for issued receipts.
            when {
                receipt.id == null && paidSum(receipt) > 0 ->
                    Tag("оплачено без квитанции", RowStatus.Ok)
                isBeforeStart(receipt) ->
                    Tag(beforeStartWords(receipt), RowStatus.Info)
                receipt.id == null ->
                    Tag("не выставлена", RowStatus.Crit)
                printedAt != null ->
                    Tag("печатали ${formatDate(printedAt)}", RowStatus.Info)
                else ->
                    Tag("не печатали", RowStatus.Wait)
            }
            // Added beside the status tag, so a row can show two tags.
            if (receipt.stale) Tag("сумма разошлась", RowStatus.Crit)
        }
        // Debt carried over from earlier months, shown only when positive.
        val debt = receipt.debt?.toDoubleOrNull() ?: 0.0
        // A missing or unparseable debt counts as 0.0 and hides the line.
        if (debt > 0) {
            Text(
                "Долг прошлых месяцев в этой квитанции: ${money(debt.toLong())}",
                Modifier.padding(top = 6.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PoolButton("Изменить сумму", onEdit, variant = PoolButtonVariant.Secondary, enabled = enabled, compact = true)
            PoolButton("Квитанция PDF", onOpen, variant = PoolButtonVariant.Ghost, enabled = enabled, compact = true)
            // With an id the receipt already exists, so the same callback is labelled as a resend.
            PoolButton(
                if (receipt.id != null) "Отправить ещё раз" else "Выставить",
                onSend, variant = PoolButtonVariant.Ghost, enabled = enabled, compact = true,
            )
        }
    }
}
