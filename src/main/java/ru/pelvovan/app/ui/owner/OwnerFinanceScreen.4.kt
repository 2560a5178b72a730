package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ProgressBar3
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.ExpenseCategory
import ru.pelvovan.app.data.remote.FinanceCategoryTotal

private fun readSelectedCategory(state: MutableState<ExpenseCategory?>): ExpenseCategory? = state.value
private fun readPersonName(state: MutableState<String?>) = state.value
private fun readAmountText(state: MutableState<String>) = state.value
private fun readPeriodText(state: MutableState<String>) = state.value
private fun readNoteText(state: MutableState<String>) = state.value

private fun onExpenseCategoryPicked(category: ExpenseCategory, categoryState: MutableState<ExpenseCategory?>, personNameState: MutableState<String?>) {
    writeSelectedCategory(categoryState, category)
    // Only salary expenses carry a person name
    if (category.kind != "salary") {
        writePersonName(personNameState, null)
    }
}

private fun onSaveExpense(category: ExpenseCategory?, model: OwnerFinanceViewModel, expenseAmount: Double?, onSaved: () -> Unit, periodState: MutableState<String>, personNameState: MutableState<String?>, noteState: MutableState<String>) {
    // Without a category nothing is saved and onSaved is not called.
    if (category == null) return
    // A missing or unparsable amount is saved as 0.0 rather than blocking the save.
    model.addExpense(
        category.id,
        expenseAmount ?: 0.0,
        readPeriodText(periodState),
        readPersonName(personNameState),
        readNoteText(noteState)
    )
    onSaved()
}

@Composable
private fun CategoryShareRow(total: FinanceCategoryTotal, maxAmount: Double) {
    // An amount string that fails to parse counts as 0, giving an empty bar and "0 %".
    val amount = total.amount.toDoubleOrNull() ?: 0.0
    // The bar fraction is measured against the largest category (maxAmount), not the sum of all
    // categories, so the largest one reads 100 %. A zero or negative maxAmount gives 0 and avoids
    // dividing by zero.
    val fraction = if (maxAmount > 0) (amount / maxAmount).toFloat() else 0f
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .poolBlock(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            // weight(1f) lets the name take the free width, pushing the amount to the row's end.
            Text(
                text = total.name,
                color = Ink,
                fontSize = 15.5.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = total.amount.money(),
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Percent is truncated, not rounded: amount 333 of max 1000 gives 0.333 and shows "33 %".
        Text(
            text = "${expenseKindText(total.kind)} · ${(fraction * 100).toInt()} % расходов",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        Spacer(Modifier.height(7.dp))
        ProgressBar3(fraction)
    }
}
