package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.MoneyStatementRow

// Bank statement block: the upload section, its button, the match counters and the list of statement rows.
@Composable
private fun StatementBlock(state: MoneyState, onPick: () -> Unit) {
    SectionKicker("Банковская выписка")
    Text(
        "Файл из интернет-банка — .csv, .xlsx или .txt: что сошлось, бассейн отметит сам, " +
            "сомнительное встанет в сетку знаком вопроса.",
        color = Neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))
    // The pick button is disabled while a file is being parsed or any other operation is busy, so
    // a second upload cannot start over the first.
    PoolButton(
        text = if (state.statementLoading) "Разбираем выписку…" else "Выбрать файл",
        onClick = onPick,
        variant = PoolButtonVariant.Secondary,
        enabled = !state.statementLoading && !state.busy,
    )

    // Nothing below runs until a statement has been parsed. Before that, only the heading, the
    // explanation and the pick button show.
    val statement = state.statement ?: return
    Spacer(Modifier.height(12.dp))
    state.statementName?.let {
        Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
    }
    Spacer(Modifier.height(6.dp))
    // Counter tags wrap onto further lines when they do not fit.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Tag("проведено ${statement.applied}", RowStatus.Ok)
        Tag("на проверку ${statement.pending}", RowStatus.Wait)
        Tag("не опознано ${statement.unknown}", RowStatus.Crit)
        // Unlike the three counters above, which show even at zero, this tag appears only when
        // some rows were already recorded.
        if (statement.already > 0) Tag("уже было ${statement.already}", RowStatus.Info)
    }
    // The hint about question-mark cells appears only when some rows await review.
    if (statement.pending > 0) {
        Text(
            "Клетки со знаком вопроса в сетке выше — платежи, в которых бассейн не уверен. " +
                "Нажмите на такую: там строка выписки целиком, и решение за вами.",
            modifier = Modifier.padding(top = 10.dp),
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
    }

    // Every row of the uploaded file, drawn without keys.
    for (row in statement.items) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // toLong drops any fractional part of the amount before formatting, so 1500.75
                // shows as 1500.
                Text(row.amount.toLong().money(), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(10.dp))
                // Only "matched" and "review" are recognised. Any other state value is labelled
                // and coloured as unrecognised.
                Tag(
                    when (row.state) {
                        "matched" -> "проведено"
                        "review" -> "на проверку"
                        else -> "не опознано"
                    },
                    when (row.state) {
                        "matched" -> RowStatus.Ok
                        "review" -> RowStatus.Wait
                        else -> RowStatus.Crit
                    },
                )
            }
            // Absent parts are skipped and the rest joined with " · ", e.g. a date and an event
            // give "date · взнос: title". If nothing remains, or only blank text, the fallback
            // text is shown instead.
            val who = listOfNotNull(
                row.date?.let(::formatDate),
                kidsLabel(row),
                row.eventTitle?.let { "взнос: $it" },
            ).joinToString(" · ").ifBlank { "плательщик не найден" }
            Text(who, modifier = Modifier.padding(top = 3.dp), color = Ink, fontSize = 13.5.sp, lineHeight = 18.sp)
            // Optional note attached to the row.
            row.note?.let {
                Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }
            Text(
                row.text,
                modifier = Modifier.padding(top = 3.dp),
                color = Neutral700,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
            )
        }
    }
}
