package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.MoneyUnmatched
import ru.pelvovan.app.ui.admin.KidNameText
import ru.pelvovan.app.ui.admin.kidFullName

// Row for a payment not matched to any child: amount, date and source,
// details, the guessed match and the assign and dismiss buttons.
@Composable
private fun UnmatchedRow(
    unmatched: MoneyUnmatched,
    enabled: Boolean,
    onAssign: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Text(money(unmatched.amount), style = MaterialTheme.typography.titleMedium)
        // The date always has a fallback text, so only a null source is dropped; then the date
        // shows alone, with no separator.
        Text(
            listOfNotNull(unmatched.paidOn?.formatDate() ?: "дата не указана", unmatched.source)
                .joinToString(" · "),
            fontSize = 13.sp,
            lineHeight = 17.sp,
            color = Neutral700,
        )
        Text(unmatched.details, fontSize = 13.5.sp, lineHeight = 18.sp, color = Ink,
            modifier = Modifier.padding(top = 6.dp))

        // shown only when a likely match was found
        unmatched.guess?.let { guess ->
            KidNameText(
                fullName = "похоже: ${kidFullName(guess.athleteName, guess.athleteMiddleName)}",
                accountNo = guess.accountNo,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                color = Ink,
                modifier = Modifier.padding(top = 4.dp),
            )
            // The group line appears only when the guess has a group name.
            guess.groupName?.let { Text(it, fontSize = 12.5.sp, lineHeight = 16.sp, color = Neutral700) }
        }

        Spacer(Modifier.height(10.dp))
        // FlowRow moves the second button onto a new line when both don't fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both buttons use the same enabled flag, so they are always enabled or disabled
            // together.
            PoolButton("Привязать к ребёнку", onAssign, enabled = enabled, variant = PoolButtonVariant.Secondary, small = true)
            PoolButton("Не наш платёж", onDismiss, enabled = enabled, variant = PoolButtonVariant.Ghost, small = true)
        }
    }
}
