package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta100
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.MoneyReceiptsAuto
import ru.pelvovan.app.data.remote.PoolRequest

@Composable
private fun ColumnScope.ReceiptsSendHint(
    childCount: Int,
    suffix: String,
    leftoverFamilies: Int,
    walkingCount: Int,
    state: State<ReceiptsState>,
) {
    // Order matters: a paused schedule wins over any counts. Otherwise children still without a
    // receipt come before families who paid without one. The paused text is the only one without
    // the suffix.
    val s1 = when {
        state.value.autoPaused -> "Выставление квитанций приостановлено — возобновите его тумблером выше, тогда кнопка заработает."
        childCount > 0 -> {
            (if (childCount == 1) "Квитанция уйдёт" else "Квитанции уйдут") +
                " " + plural(childCount, "ребёнку", "детям", "детям") +
                ": за " + monthTitle(state.value.month + "-01") + " " + them(childCount) +
                " ещё не выставляли. Неоплаченные прошлые месяцы войдут в квитанцию долгом." +
                suffix
        }
        leftoverFamilies > 0 -> {
            "Всем, кто ждал квитанцию, её уже выставили. Остались " +
                plural(leftoverFamilies, "семья", "семьи", "семей") +
                ", которые заплатили без квитанции. Отправить и им?" +
                suffix
        }
        else -> {
            "Квитанции за " + monthTitle(state.value.month + "-01") +
                " есть у всех" +
                (if (walkingCount > 0) ", кто уже ходит" else "") +
                ". Разослать заново нечего." +
                suffix
        }
    }

    Text(
        text = s1,
        color = Neutral700,
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )
}

/**
 * If the same state is passed for both arguments, it ends up null because the clear runs second.
 */
private fun passRequestToPrimaryAction(
    request: PoolRequest,
    state: MutableState<PoolRequest?>,
    state1: MutableState<PoolRequest?>,
) {
    state.value = request
    state1.value = null
}

/**
 * Same body as passRequestToPrimaryAction: it sets one state and clears the other, and ends null
 * if both arguments are the same state.
 */
private fun passRequestToSecondaryAction(
    request: PoolRequest,
    state: MutableState<PoolRequest?>,
    state1: MutableState<PoolRequest?>,
) {
    state.value = request
    state1.value = null
}

@Composable
private fun ReceiptsAutoCard(
    auto: MoneyReceiptsAuto,
    busy: Boolean,
    onPause: () -> Unit,
    onResume: () -> Unit,
) {
    val next = auto.next
    // Falls back to the schedule text when there is no setting or no changedAt. The changer's name
    // is appended after " · " only when present.
    val s = auto.setting?.changedAt?.let { changedAt ->
        (
            (if (auto.enabled) "Возобновлено " else "Приостановлено ") +
                formatDayTime(changedAt) +
                (
                    auto.setting?.changedByName
                        ?.let { " · " + it }
                        .orEmpty()
                    )
            )
    } ?: "Тумблер ещё не переключали: квитанции уходят по расписанию."
    // Null when there is no next mailing, and then the line below is not shown. When paused, the
    // text says the scheduled mailing will not go out.
    val nextText: String? = next?.let { n ->
        if (auto.enabled) {
            "Ближайшая рассылка: " + formatDate(n.date) + " в " + n.time +
                ", за " + monthTitle(n.month + "-01") + ", " +
                plural(n.families, "семья", "семьи", "семей") + "."
        } else {
            "Рассылка " + formatDate(n.date) + " в " + n.time + " за " + monthTitle(n.month + "-01") +
                " НЕ уйдёт. Кнопка «Разослать» тоже не работает; квитанцию одной семье из строки выдать можно."
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (auto.enabled) Cyan100 else Magenta100)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Выставление по расписанию: " +
                (if (auto.enabled) "идёт" else "приостановлено"),
            color = if (auto.enabled) Ink else Magenta700,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = s,
            modifier = Modifier.padding(top = 4.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        if (nextText != null) {
            Text(
                text = nextText,
                modifier = Modifier.padding(top = 4.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }

        // Disabled while busy, so no further pause or resume can be issued until busy clears. The
        // label, handler and variant all follow auto.enabled.
        PoolButton(
            text = if (auto.enabled) "Приостановить" else "Возобновить",
            onClick = if (auto.enabled) onPause else onResume,
            variant = if (auto.enabled) PoolButtonVariant.Secondary else PoolButtonVariant.Primary,
            enabled = !busy,
            fullWidth = true,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
