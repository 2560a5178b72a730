package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.isDate
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.MoneyRecognized

// Распознанное по выписке за выбранный день: выбор дня, переход на соседние дни
// и, если за день ничего нет, кнопка на последний день с опознанными строками.
@Composable
private fun RecognizedDay(
    recognized: MoneyRecognized,
    day: String,
    now: String,
    loading: Boolean,
    onDay: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Every day control here is disabled while loading.
        DateField(day, onDay, label = "День", enabled = !loading)
        FlowRow(
            modifier = Modifier.padding(top = 6.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            PoolButton(
                "← день", {
                    onDay(shiftDays(day, -1))
                }, PoolButtonVariant.Ghost, compact = true, enabled = !loading)
            PoolButton(
                "день →", {
                    onDay(shiftDays(day, +1))
                }, PoolButtonVariant.Ghost, compact = true, enabled = !loading && day < now)
            // The jump to today is hidden when today is already shown.
            if (day != now) {
                PoolButton("Сегодня", {
                    onDay(now)
                }, PoolButtonVariant.Ghost, compact = true, enabled = !loading)
            }
        }
        if (recognized.items.isEmpty()) {
            // The word is lowercase for use mid-phrase, so its first letter is raised here.
            val word = recognizedDayWord(day, now)
            Text(
                "${word.replaceFirstChar { it.uppercase() }} из выписки ничего не опознано",
                color = Neutral700,
                fontSize = 13.5.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 8.dp),
            )
            // The jump appears only when prev is present and passes isDate; null or malformed
            // values show nothing.
            recognized.prev?.takeIf { isDate(it) }?.let { prev ->
                Spacer(Modifier.height(8.dp))
                PoolButton(
                    "Последний день с опознанным: ${recognizedDayWord(prev, now)}",
                    { onDay(prev) }, PoolButtonVariant.Ghost, compact = true, enabled = !loading,
                )
            }
        } else {
            recognized.items.forEach { RecognizedRow(it) }
        }
    }
}

/**
 * Today is matched before yesterday. Any other day falls back to its formatted date.
 */
private fun recognizedDayWord(day: String, now: String): String = when (day) {
    now -> "сегодня"
    shiftDays(now, -1) -> "вчера"
    else -> formatDate(day)
}
