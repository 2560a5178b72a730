package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.today

/**
 * Добавление расхода владельцем: сумма, дата, комментарий, статья и —
 * для выплаты зарплаты — тренер-получатель.
 */
@Composable
private fun OwnerNewExpenseScreen(model: OwnerFinanceViewModel, onBack: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    // Справочники статей и тренеров приходят вместе с данными учёта.
    val categories = state.data?.categories ?: emptyList()
    val coaches = state.data?.coaches ?: emptyList()

    // remember takes its initial value only on first composition. If categories arrive after the
    // screen opens, nothing is preselected, and the user must tap a radio before the button can be
    // enabled.
    val categoryState = remember { mutableStateOf(categories.firstOrNull()) }
    val coachState = remember { mutableStateOf<String?>(null) }
    val amountState = remember { mutableStateOf("") }
    // today() is read once and kept across recompositions. A screen left open past midnight keeps
    // the earlier date until the user changes it.
    val dateState = remember { mutableStateOf(today()) }
    val commentState = remember { mutableStateOf("") }

    val category = categoryState.value
    // Сумма в рублях либо null, если ввод не разбирается как число.
    val rub = amountState.value.replace(',', '.').trim().toDoubleOrNull()
    // Для выплаты зарплаты нужен выбранный тренер — без него кнопка недоступна.
    val payout = category?.kind == "salary"
    // For a category that is not a salary payout, this is true whatever coach is selected.
    val salaryOk = !payout || coachState.value != null
    // A zero or unparsable sum keeps the button disabled. For example, "0" gives 0.0 and "1.2.3"
    // gives null, while "1,5" becomes 1.5 and passes.
    val ready = category != null && rub != null && rub > 0 && salaryOk

    val scroll = rememberScrollState()
    // The whole form scrolls as one column, so a long list of categories or coaches pushes the
    // button below the fold instead of squeezing the fields.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(scroll)) {
        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader("Новый расход", "попадёт в отчёт за период", onBack)
            PoolField(
                amountState.value,
                { value ->
                    // Только цифры, запятая и точка — прочие символы отбрасываем на входе.
                    amountState.value = value.filter { it.isDigit() || it == ',' || it == '.' }
                },
                "Сумма, ₽",
                placeholder = "0",
                modifier = Modifier.fillMaxWidth(),
                keyboardType = KeyboardType.Number,
            )
            Spacer(Modifier.height(14.dp))
            DateField(dateState.value, { dateState.value = it }, "Дата расхода")
            Spacer(Modifier.height(14.dp))
            PoolField(
                commentState.value,
                { v -> commentState.value = v },
                "Комментарий",
                placeholder = "за что заплатили",
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 2,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                "Статья",
                color = Ink.copy(alpha = 0.7f),
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        // При смене статьи сбрасываем выбранного тренера.
        categories.forEach { item ->
            PoolRadio(category?.id == item.id, {
                categoryState.value = item
                coachState.value = null
            }, item.name, expenseKindText(item.kind))
        }
        if (payout) {
            Column(
                modifier = Modifier.padding(
                    start = PoolScreenPadding,
                    top = 14.dp,
                    end = PoolScreenPadding,
                    bottom = 0.dp,
                ),
            ) {
                Text(
                    "Кому выплата",
                    color = Ink.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            // With no coaches, coachState can never be set, so salaryOk stays false and a salary
            // payout cannot be submitted.
            if (coaches.isEmpty()) {
                Text(
                    "Список тренеров не загрузился — выплату без получателя вносить нельзя.",
                    modifier = Modifier.padding(
                        horizontal = PoolScreenPadding,
                        vertical = 8.dp,
                    ),
                    color = Magenta700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
            coaches.forEach { coach ->
                PoolRadio(coachState.value == coach.coachId, {
                    // Selection is kept by coachId, so a coach stays selected across
                    // recompositions as long as the same id is present in the list.
                    coachState.value = coach.coachId
                }, coach.name, coach.ratePerSession?.let { "ставка ${money(it)} за тренировку" } ?: "ставка не задана")
            }
        }
        Column(
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 14.dp),
        ) {
            // toLong drops the fractional part, so the label can show less than is submitted. For
            // example, 12.5 is labelled as 12. The label also appears while the button is still
            // disabled.
            val amountLabel = rub?.let { " · ${money(it.toLong())}" } ?: ""
            PoolButton("Внести$amountLabel", {
                // category равна null только при недоступной кнопке.
                val item = category ?: return@PoolButton
                submit(
                    model = model,
                    amountRub = rub,
                    category = item,
                    date = dateState.value,
                    comment = commentState.value,
                    // Для прочих расходов coachId не передаётся.
                    coachId = coachState.value.takeIf { item.kind == "salary" },
                    onDone = onBack,
                )
            }, enabled = ready, fullWidth = true)
        }
        Spacer(Modifier.height(28.dp))
    }
}
