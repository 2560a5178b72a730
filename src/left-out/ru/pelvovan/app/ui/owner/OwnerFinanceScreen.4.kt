/*
 * Supports an expense form whose fields live in MutableState objects owned by the caller. Small
 * readers return each current value. The category handler records a pick and drops the person name
 * where it does not apply. The save handler gathers the fields into one addExpense call on the
 * view model, then calls onSaved.
 */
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
import ru.pelvovan.app.core.design.ThinProgressBar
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

/**
 * The category is written first. The person name is kept only when kind is exactly "salary", so
 * switching to any other category passes null to writePersonName.
 */
private fun onExpenseCategoryPicked(category: ExpenseCategory, categoryState: MutableState<ExpenseCategory?>, personNameState: MutableState<String?>) {
    writeSelectedCategory(categoryState, category)
    // Only salary expenses carry a person name
    if (category.kind != "salary") {
        writePersonName(personNameState, null)
    }
}

/**
 * Period, person name and note are read from their states at the moment of the call and passed as
 * addExpense's last three arguments. onSaved follows once addExpense returns, and nothing here
 * checks its outcome.
 */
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
