/*
 * Renders a dialog for choosing which payment row from the statement belongs to a given athlete.
 * The query field drives a filtered list of candidate rows, and clicking a row toggles a single
 * selection. The confirm button passes that row to onConfirm, and cancel or dismiss calls
 * onCancel. When more than one candidate exists, a note under the list names the chosen row and
 * all the others so the user can cross-check them.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.ui.admin.KidNameText
import ru.pelvovan.app.ui.admin.kidNoAsked

/**
 * Диалог выбора ребёнка. Список = оплаты с назначением, поиск «фамилия или № ребёнка», выделение
 * выбранного, клик = выбор. Под списком — замечание, если в ведомости подходят несколько.
 */
@Composable
private fun ChildPickerDialog(
    athleteName: String,
    initialQuery: String,
    candidates: List<MoneyRow>,
    sameSurname: String,
    onConfirm: (MoneyRow) -> Unit,
    onCancel: () -> Unit,
) {
    // The search text is seeded from initialQuery only on first composition, so later changes to
    // initialQuery do not reset what the user typed.
    val query = remember { mutableStateOf(initialQuery) }
    // The selection starts empty, which keeps the confirm button disabled. It persists across
    // query edits, so a row can stay selected after the filter hides it.
    val selected = remember { mutableStateOf<MoneyRow?>(null) }
    // The list is recomputed only when the query text or the candidates list changes.
    val filtered = remember(query.value, candidates) {
        val asked = kidNoAsked(query.value)
        // When kidNoAsked yields a number, rows whose accountNo equals it win. If none match, the
        // trimmed query is tried as a case-insensitive surname prefix instead.
        if (asked != null) {
            val byNo = candidates.filter { it.accountNo == asked }
            if (byNo.isNotEmpty()) byNo else candidates.filter { it.lastName.startsWith(query.value.trim(), ignoreCase = true) }
        } else {
            // An empty or blank query matches every candidate, because every string starts with
            // the empty prefix.
            candidates.filter { it.lastName.startsWith(query.value.trim(), ignoreCase = true) }
        }
    }
    // Confirming with nothing selected is a no-op, because the let call skips a null selection.
    PoolDialog(
        title = "Кикер «$athleteName» по ведомости — кто?",
        onDismiss = onCancel,
        actions = {
            PoolButton(text = "Отмена", onClick = onCancel, variant = PoolButtonVariant.Secondary)
            PoolButton(
                text = "Дополнить кикер",
                onClick = { selected.value?.let(onConfirm) },
                enabled = selected.value != null,
            )
        },
    ) {
        Text(
            "По ведомости этот ребёнок найден в ${candidates.size} назначениях. Выбор существует только в этом импорте — на распределение по ИИ никак не влияет.",
            color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Each keystroke writes query state, which recomputes filtered through the remember keys
        // above.
        PoolField(
            value = query.value,
            onChange = { query.value = it },
            placeholder = "фамилия или № ребёнка",
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // Длинный список — в скролл ограниченной высоты; поиск и кнопки остаются на месте.
        Column(
            modifier = Modifier
                .heightIn(max = 260.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // The empty-state message depends on the same kidNoAsked check, so it distinguishes an
            // unknown number from an unmatched surname.
            if (filtered.isEmpty()) {
                // Пользователь ввёл номер, которого нет в оплатах — говорим прямо, а не
                // «никого нет».
                val emptyText = if (kidNoAsked(query.value) != null) {
                    "Ребёнка с этим номером в оплатах нет"
                } else {
                    "По этой фамилии никого нет"
                }
                Text(emptyText, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                    modifier = Modifier.padding(vertical = 10.dp))
            }
            for (row in filtered) {
                // Highlighting compares athleteId rather than row identity, so every visible row
                // sharing the selected athleteId is highlighted together.
                val isSelected = row.athleteId == selected.value?.athleteId
                // Clicking the already selected athlete clears the selection, and clicking any
                // other row replaces it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selected.value = if (selected.value?.athleteId == row.athleteId) null else row }
                        .background(if (isSelected) Cyan100 else Color.Transparent)
                        .padding(horizontal = 8.dp, vertical = 9.dp),
                ) {
                    KidNameText(row.fullName, row.accountNo, fontSize = 15.sp, lineHeight = 20.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        color = Ink)
                    // The subtitle shows the group, or "без группы" when it is null. The "похоже"
                    // tag is added only when the row's athleteId equals sameSurname.
                    Text(
                        listOfNotNull(
                            row.groupName ?: "без группы",
                            "похоже".takeIf { row.athleteId == sameSurname },
                        ).joinToString(" · "),
                        color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp,
                    )
                }
            }
        }
        // Замечание только когда в ведомости несколько подходящих строк.
        val chosen = selected.value
        // The note needs a selection and at least two candidates. It counts all candidates, not
        // just the filtered ones.
        if (chosen != null && candidates.size > 1) {
            // This drops every row with the chosen athleteId, so duplicates of the chosen athlete
            // do not appear among the others.
            val others = candidates.filter { it.athleteId != chosen.athleteId }
            // The count becomes a word for sizes 2 to 4, for example 3 gives "трое". Larger sizes
            // fall outside the list, so 6 gives the numeral "6".
            val many = listOf("", "", "двое", "трое", "четверо").getOrNull(candidates.size)
                ?.takeIf { it.isNotEmpty() } ?: "${candidates.size}"
            // Each row is described by its label and group joined with " · ", and null parts are
            // skipped.
            val label = { r: MoneyRow -> listOfNotNull(r.label, r.groupName).joinToString(" · ") }
            Text(
                "«${chosen.athleteName.trim()}» в ведомости $many. " +
                    "Выбран: ${label(chosen)}. ${if (others.size > 1) "Другие" else "Другой"}: " +
                    others.joinToString("; ") { label(it) } + ". " +
                    "Сверьте отчество и номер с назначением платежа.",
                color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}
