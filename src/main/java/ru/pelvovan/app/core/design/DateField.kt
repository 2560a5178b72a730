package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_arrow_left
import ru.pelvovan.app.resources.ic_calendar

/** Лейбл кнопки «Готово». */
private val doneLabel: @Composable RowScope.() -> Unit = { Text("Готово") }

/** Лейбл кнопки «Отмена». */
private val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

/**
 * Date field that opens a Material DatePicker dialog.
 * [value]/[onChange] use ISO yyyy-MM-dd, displayed as dd.mm.yyyy.
 */
@Composable
fun DateField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    enabled: Boolean = true,
    hint: String? = null,
) {
    var open by remember { mutableStateOf(false) }
    PoolField(
        value = isoToShown(value),
        onValueChange = { },
        label = label,
        placeholder = "выберите дату",
        enabled = enabled,
        onClick = { open = true },
        modifier = Modifier.fillMaxWidth(),
        hint = hint,
    )
    if (open) {
        PoolDatePicker(
            value = value,
            title = label,
            onPick = { onChange(it) },
            onClose = { open = false },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PoolDatePicker(
    value: String,
    title: String,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    val state = rememberDatePickerState(initialSelectedDateMillis = isoToMillis(value))
    DatePickerDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { onPick(millisToIso(it)) }
                onClose()
            }) { Text("Готово") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Отмена") } },
    ) {
        DatePicker(
            state = state,
            title = { Text(title, modifier = Modifier.padding(16.dp)) },
        )
    }
}

/**
 * Day-only stepper. One row:
 * ‹ [calendar · day label · back to today] ›.
 */
@Composable
fun DayStepper(
    day: String,
    onDay: (String) -> Unit,
    modifier: Modifier = Modifier,
    onShift: (Int) -> Unit = { onDay(shiftDays(day, it)) },
    hint: String? = null,
) {
    var picker by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(PoolCornerSmall)

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
        DayStep(back = true) { onShift(-1) }
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(shape)
                .background(Surface)
                .border(1.dp, Divider, shape)
                .clickable(onClickLabel = "Выбрать день в календаре") { picker = true }
                .padding(start = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painterResource(Res.drawable.ic_calendar),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Cyan700,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = dayStepLabel(day),
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 16.sp,
                lineHeight = 21.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (day != today()) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .fillMaxHeight()
                        .clickable { onDay(today()) }
                        .padding(horizontal = 10.dp),
                ) {
                    Text("", style = MaterialTheme.typography.labelMedium, color = Cyan700, maxLines = 1)
                }
            } else {
                Spacer(Modifier.width(10.dp))
            }
        }
        DayStep(back = false) { onShift(1) }
        }
        if (hint != null) {
            Text(
                text = hint,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                color = Neutral700,
                modifier = Modifier.padding(top = 5.dp),
            )
        }
    }
    if (picker) {
        PoolDatePicker(day, "Выберите день", onDay) { picker = false }
    }
}

@Composable
private fun DayStep(back: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(PoolCornerSmall)
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(44.dp)
            .clip(shape)
            .border(1.dp, Divider, shape)
            .clickable(onClick = onClick),
    ) {
        // The forward arrow is the back arrow mirrored horizontally.
        Icon(
            painterResource(Res.drawable.ic_arrow_left),
            contentDescription = if (back) "Предыдущий день" else "Следующий день",
            modifier = Modifier.size(22.dp).then(if (back) Modifier else Modifier.scale(-1f, 1f)),
            tint = Cyan700,
        )
    }
}

/** «Вс, 3 авг». */
fun dayStepLabel(date: String): String {
    val iso = date.take(10)
    if (!isDate(iso)) return iso
    val d = LocalDate.parse(iso)
    return weekdayShort(d.dayOfWeek.isoDayNumber) + ", " + dayShort(iso).removeSuffix(" ${poolYear()}")
}

/** yyyy-MM-dd → dd.mm.yyyy. */
fun isoToShown(iso: String): String {
    val p = iso.split('-')
    return if (p.size == 3 && p[0].length == 4) "${p[2]}.${p[1]}.${p[0]}" else ""
}

/** dd.mm.yyyy → yyyy-MM-dd. */
fun shownToIso(shown: String): String {
    val p = shown.trim().split('.')
    return if (p.size == 3 && p[2].length == 4) "${p[2]}-${p[1].padStart(2, '0')}-${p[0].padStart(2, '0')}" else ""
}

private fun millisToIso(millis: Long): String =
    kotlin.time.Instant.fromEpochMilliseconds(millis)
        .toLocalDateTime(kotlinx.datetime.TimeZone.UTC).date.toString()

private fun isoToMillis(iso: String): Long? =
    runCatching {
        kotlinx.datetime.LocalDate.parse(iso)
            .atStartOfDayIn(kotlinx.datetime.TimeZone.UTC).toEpochMilliseconds()
    }.getOrNull()
