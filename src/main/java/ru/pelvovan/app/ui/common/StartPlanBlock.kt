/*
 * Renders a question asking when regular attendance started, driven by a StartChoice and two
 * callbacks. StartDateQuestion shows one of three states: a loading placeholder, an error with a
 * retry button, or a calendar once an answer exists. The calendar is bounded by the answer's
 * range, optionally tightened by minDate, and marks the training days. Picking a day goes out
 * through onPick, and retrying goes out through onRetry. startMonthName and START_SUM_NOTE are
 * helpers shared within the module.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.StartCalendar
import ru.pelvovan.app.core.design.dayShort
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.StartPlanMonth

/**
 * Uses the first word of label when label is non-null and that word is non-blank; otherwise it
 * uses the first seven characters of period. The result's first character is then uppercased, so a
 * label "март ..." yields "Март".
 */
internal fun startMonthName(month: StartPlanMonth): String =
    (month.label?.substringBefore(' ')?.takeIf { it.isNotBlank() } ?: month.period.take(7)).let { name ->
        name.replaceFirstChar { c -> c.uppercase() }
    }

/**
 * Default text for the sumNote parameter of StartDateQuestion.
 */
internal const val START_SUM_NOTE =
    "Сумму за первый месяц назовёт администратор при одобрении заявки."

/**
 * Пикер даты начала занятий: календарь с днями тренировок, чтобы выбрать первый день посещения.
 */
@Composable
internal fun StartDateQuestion(
    choice: StartChoice,
    onPick: (String) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    note: String? = null,
    question: String = "Когда ребёнок начал ходить в бассейн в этом учебном году?",
    hint: String =
        "Если ещё не ходили — выберите точную или примерную дату начала посещения бассейна.",
    sumNote: String = START_SUM_NOTE,
    minDate: String? = null,
) {
    // An unsupported choice renders nothing at all, not even the heading or hint.
    if (choice.unsupported) return
    val answer = choice.answer
    Column(modifier = modifier.fillMaxWidth()) {
        SectionKicker("Начало занятий")
        Text(question, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
        Text(
            text = hint,
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
        )
        // With no answer, loading takes priority over any error. When neither loading nor an error
        // is set, only the heading and hint are shown.
        when {
            answer == null -> {
                if (choice.loading) {
                    // The fixed 96dp height keeps the block from collapsing while loading.
                    Column(modifier = Modifier.fillMaxWidth().height(96.dp)) { Loading() }
                } else {
                    choice.error?.let { StartError(it, onRetry) }
                }
            }
            else -> {
                // The picked date is echoed above the calendar only once choice.date is non-blank.
                if (choice.date.isNotBlank()) {
                    Text(
                        text = dayShort(choice.date),
                        style = MaterialTheme.typography.titleLarge,
                        color = Ink,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                // Нижняя граница календаря — minDate, если она позже min диапазона,
                // но не позже max; иначе min диапазона. Верхняя — max диапазона.
                val effectiveMin = minDate?.let { if (it > answer.range.min) it else null }?.let { fm ->
                    if (fm > answer.range.max) answer.range.max else fm
                } ?: answer.range.min
                // min and max are compared as plain strings above, so the clamping holds only when
                // dates sort lexicographically. All training-day lists are merged into one set,
                // which drops duplicates.
                StartCalendar(
                    selected = choice.date,
                    min = effectiveMin,
                    max = answer.range.max,
                    onPick = onPick,
                    trainingDays = answer.trainingDays.values.flatten().toSet(),
                    enabled = enabled,
                )
                // An error is also shown below the calendar, which keeps the calendar visible
                // after a failed pick.
                choice.error?.let { StartError(it, onRetry) }
                Text(
                    text = sumNote,
                    color = Neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // The optional note appears after the sum note and is smaller.
                note?.let {
                    Text(
                        text = it,
                        color = Neutral700,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }
}

/**
 * Emits the message and a full-width retry button directly into the caller's Column, so they stack
 * under whatever precedes them.
 */
@Composable
private fun StartError(msg: String, onRetry: () -> Unit) {
    Text(msg, color = Magenta700, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 8.dp, bottom = 6.dp))
    PoolButton(text = "Повторить", onClick = onRetry, variant = PoolButtonVariant.Secondary, fullWidth = true)
}
