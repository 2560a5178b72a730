package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.isDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.today

@Composable
private fun RecognizedBlock(
    state: MoneyState,
    onToggle: () -> Unit,
    onDay: (String) -> Unit,
) {
    // Without recognized data the whole block is skipped, not shown empty.
    val m = state.recognized ?: return
    // Reference "today" falls back to the device date when the supplied one is not a date.
    val t = m.today.takeIf { isDate(it) } ?: today()
    // Если день не пришёл или это не дата — берём сегодняшний.
    val day = m.date.takeIf { isDate(it) } ?: t

    // The amount is appended only when count > 0, rounded to a whole number; a zero count shows
    // just "0".
    val countPart = "Опознано из выписки · ${m.totals.count}${if (m.totals.count > 0) " · " + money(m.totals.amount.roundToInt()) else ""}"
    // Zero-count sources are dropped; hand and split are summed into one "вручную" entry.
    val viaChunks = m.totals.via.let { v ->
        listOfNotNull(
            v.mail.takeIf { it > 0 }?.let { "из почты банка $it" },
            v.upload.takeIf { it > 0 }?.let { "из загруженной выписки $it" },
            (v.hand + v.split).takeIf { it > 0 }?.let { "вручную $it" },
            v.late.takeIf { it > 0 }?.let { "после заведения ребёнка $it" },
        )
    }
    val sub = (listOf(recognizedDayWord(day, t)) + viaChunks).joinToString(" · ")
    val shape = RoundedCornerShape(10.dp)

    // Clipping comes before the border so the header's ripple stays inside the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 14.dp)
            .clip(shape)
            .border(1.dp, Neutral200, shape),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(countPart, style = MaterialTheme.typography.titleMedium)
                Text(sub, fontSize = 13.sp, color = Neutral700, lineHeight = 17.sp)
            }
            Spacer(Modifier.width(10.dp))
            Text(
                if (state.recognizedOpen) "свернуть" else "смотреть",
                fontSize = 13.sp, color = Cyan700, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
            )
        }
        if (state.recognizedOpen) {
            // Day details are composed only while expanded.
            RecognizedDay(m, day, t, state.recognizedLoading, onDay)
        }
    }
}


private fun recognizedDayWord(day: String, now: String): String {
    // Both strings must be ISO dates or parse throws; callers pass isDate-checked values. Positive
    // diff means day is in the past.
    val diff = (java.time.LocalDate.parse(now).toEpochDay() - java.time.LocalDate.parse(day).toEpochDay()).toInt()
    // Sunday comes first because dayOfWeek.value runs 1 (Monday) to 7 (Sunday), and % 7 maps
    // Sunday to 0.
    val names = arrayOf("Воскресенье", "Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота")
    // Any other diff, including negative (future) days, shows the weekday name. For example, diff
    // 3 on a Thursday gives "четверг".
    return when (diff) {
        0 -> "сегодня"
        1 -> "вчера"
        2 -> "позавчера"
        else -> names.getOrElse(java.time.LocalDate.parse(day).dayOfWeek.value % 7) { "" }.lowercase()
    }
}
