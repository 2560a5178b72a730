/*
 * Shows the confirmation dialog for recording a payment when a subscription for the same month
 * already exists, and requires a reason before the payment goes through. Two pieces of remembered
 * state, the picked option index and the typed text, produce the reason string that onConfirm
 * receives. The texts are built from ask.details by consequence and fallbackMessage, and each
 * option row is drawn by PickReason. The confirm button stays disabled while busy or while the
 * derived reason is blank.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Cyan
import ru.pelvovan.app.core.design.Divider
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.OverlapAsk

/**
 * Each pair is a title and a hint shown beneath it; only the title becomes the reason passed to
 * onConfirm.
 */
private val READY_REASONS = listOf(
    "Добрал занятий" to "ходит чаще, чем даёт один абонемент",
    "Вторая дисциплина" to "плавание и ещё одна группа",
    "Деньги из выписки" to "платёж пришёл на счёт, и его надо записать",
)

/**
 * Подтверждение оплаты, когда абонемент на тот же месяц уже есть.
 *
 * Причина выбирается из готовых вариантов одним нажатием или пишется своими словами.
 */
@Composable
fun OverlapConfirmDialog(
    ask: OverlapAsk,
    busy: Boolean,
    confirmText: String,
    onCancel: () -> Unit,
    onConfirm: (reason: String) -> Unit,
) {
    // Null means nothing is picked yet, so the reason is empty and confirm stays disabled.
    var pickedIndex by remember { mutableStateOf<Int?>(null) }
    var custom by remember { mutableStateOf("") }

    // The free-text option takes the index just past the ready list (3 here), so it cannot clash
    // with a ready option.
    val custom_index = READY_REASONS.size
    // Example: pickedIndex 1 gives "Вторая дисциплина"; pickedIndex 3 with custom "  перевёлся  "
    // gives "перевёлся"; an index outside the list gives an empty reason through getOrNull and
    // orEmpty.
    val reason = when (val i = pickedIndex) {
        null -> ""
        // Trimming means text made only of spaces still leaves the reason blank.
        custom_index -> custom.trim()
        else -> READY_REASONS.getOrNull(i)?.first.orEmpty()
    }

    // Dismissing the dialog and pressing the cancel button both call onCancel. The confirm button
    // captures the reason from the current recomposition and cannot be pressed with a blank
    // reason.
    PoolDialog(
        title = "Месяц уже оплачен",
        onDismiss = onCancel,
        actions = {
            PoolButton("Отмена", onCancel, PoolButtonVariant.Secondary)
            PoolButton(
                text = if (busy) "Проводим…" else confirmText,
                onClick = { onConfirm(reason) },
                enabled = !busy && reason.isNotBlank(),
            )
        },
    ) {
        // Content taller than 340dp scrolls instead of growing the dialog, for example once the
        // free-text field opens.
        Column(
            modifier = Modifier.heightIn(max = 340.dp).verticalScroll(rememberScrollState()),
        ) {
            // The message from ask is shown when it has text; otherwise an equivalent text is
            // built from the details.
            Text(
                text = ask.message.ifBlank { fallbackMessage(ask) },
                fontSize = 14.5.sp,
                color = Ink,
                lineHeight = 20.sp,
            )

            Spacer(Modifier.height(10.dp))

            Text(
                text = consequence(ask),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = Magenta700,
                lineHeight = 19.sp,
            )

            Spacer(Modifier.height(16.dp))

            Text(
                "За что продаём второй",
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = Neutral700,
                letterSpacing = 0.6.sp,
            )

            // Tapping a row replaces the index, so at most one option is selected at a time.
            READY_REASONS.forEachIndexed { i, (title, hint) ->
                PickReason(pickedIndex == i, title, hint) { pickedIndex = i }
            }
            PickReason(pickedIndex == custom_index, "Напишу свою", null) {
                pickedIndex = custom_index
            }
            // The field shows only for the free-text option. Switching to a ready option hides it
            // but keeps custom, so returning restores the typed text.
            if (pickedIndex == custom_index) {
                Spacer(Modifier.height(6.dp))
                PoolField(
                    value = custom,
                    onValueChange = { custom = it.take(200) },
                    label = "Своими словами",
                    placeholder = "например: перевёлся из другой группы",
                    singleLine = false,
                    minLines = 2,
                    hint = "Пара слов — этого хватит",
                )
            }

            Spacer(Modifier.height(12.dp))

            Text(
                text = "Причина останется в абонементе и в отчёте: через месяц по ней " +
                    "поймут, что пара законна, и не будут искать ошибку.",
                fontSize = 13.sp,
                color = Neutral700,
                fontStyle = FontStyle.Italic,
                lineHeight = 17.5.sp,
            )
        }
    }
}

// Что изменится после подтверждения: число абонементов за месяц и переплата, если она есть.
private fun consequence(ask: OverlapAsk): String {
    val d = ask.details
    val whichMonth = monthTitle(d.month)
    // Example: with details.subscriptions equal to 1 the text says "станет 2"; a blank month title
    // falls back to "этот месяц".
    val part = "Подтверждаете: абонементов за ${whichMonth.ifBlank { "этот месяц" }} станет ${d.subscriptions + 1}"
    // The overpayment part is appended only when over is positive, so a zero or negative value
    // adds nothing before the final period.
    val borrowed = if (d.over > 0) ", переплата ${money(d.over.toLong())}" else ""
    return "$part$borrowed."
}

/** Подпись на случай, когда message пустой. */
private fun fallbackMessage(ask: OverlapAsk): String {
    // Reads the paid, billed and adding amounts from the same details, converting each to Long for
    // money.
    val d = ask.details
    val family = monthTitle(d.month)
    val whichMonth = family.ifBlank { "этот месяц" }
    return "За $whichMonth уже получено ${money(d.paid.toLong())} при выставленных " +
        "${money(d.billed.toLong())}, и абонемент на этот срок есть. Ещё ${money(d.adding.toLong())} дадут переплату."
}

/**
 * Draws one selectable row: a round marker followed by the title and an optional subtitle. The
 * whole row width responds to taps, not just the marker.
 */
@Composable
private fun PickReason(selected: Boolean, title: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Выбранный пункт — заполненный круг с точкой, невыбранный — пустая окружность.
        if (selected) {
            // The 16dp cyan disc with a 13dp paper disc inside leaves a 1.5dp cyan ring, since (16
            // − 13) / 2 = 1.5, and a 5dp cyan dot sits at the centre.
            Box(
                modifier = Modifier.padding(top = 2.dp).size(16.dp).clip(CircleShape).background(Cyan),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier.size(13.dp).clip(CircleShape).background(Paper),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(Modifier.size(5.dp).clip(CircleShape).background(Cyan))
                }
            }
        } else {
            // The unselected marker keeps the same 16dp size and 2dp top offset, so the text does
            // not shift when the selection changes.
            Box(modifier = Modifier.padding(top = 2.dp).size(16.dp).border(1.5.dp, Divider, CircleShape))
        }

        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text all remaining width, so long titles and hints wrap instead of
        // pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // The subtitle is null for the free-text option, which shows only its title.
            subtitle?.let {
                Text(it, fontSize = 13.sp, color = Neutral700, lineHeight = 17.sp)
            }
        }
    }
}
