package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.AssignAsk

/**
 * Confirmation shown before writing money onto a kid.
 *
 *  • The body is the server's message, or a locally built one when that message is blank.
 *  • The statement line (amount and line text) is shown when either is present.
 *  • With [canRepick] false the "yes" button just says "write again".
 */
@Composable
internal fun AssignConfirmDialog(
    ask: AssignAsk,
    kid: String,
    kidMiddleName: String?,
    amount: String?,
    line: String?,
    canRepick: Boolean,
    onYes: () -> Unit,
    onNo: () -> Unit,
    onCancel: () -> Unit,
) {
    // Any reason other than "payer_not_family" is treated as the "already written by hand" case.
    val title = if (ask.reason == "payer_not_family") {
        "Проверьте плательщика"
    } else {
        "Записать ещё раз?"
    }

    // Dismissing the dialog calls onCancel, not onNo, so closing it is kept apart from an explicit
    // "no".
    PoolDialog(title = title, onDismiss = onCancel) {
        // Cap the body height and scroll it, so the buttons below stay in reach.
        Column(
            modifier = Modifier
                .heightIn(max = 300.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // A blank server message (empty or whitespace only) counts as missing and gets the
            // local fallback text.
            Text(
                ask.message.ifBlank { null } ?: fallbackMessage(ask, kid),
                color = Ink,
                fontSize = 14.5.sp,
                lineHeight = 20.sp,
            )
            // The bank-statement line: amount and line text, when either is present.
            if (!amount.isNullOrBlank() || !line.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Строка выписки", color = Neutral700,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp,
                )
                if (!amount.isNullOrBlank()) {
                    Text(
                        amount, color = Neutral700,
                        fontSize = 13.5.sp, lineHeight = 18.sp,
                    )
                }
                if (!line.isNullOrBlank()) {
                    Text(line, color = Ink, fontSize = 13.5.sp, lineHeight = 18.sp)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // The "no" button's label depends on the reason and on whether another pick is possible.
        PoolButton(
            text = when {
                // Checked first, so for any other reason the label ignores canRepick.
                ask.reason != "payer_not_family" -> "Не записывать"
                canRepick -> "Нет, выбрать другого"
                else -> "Нет, вернуть в неопознанные"
            },
            onClick = onNo,
            fullWidth = true,
        )
        Spacer(Modifier.height(8.dp))
        // Without canRepick the label ignores the middle name and gender.
        PoolButton(
            text = if (canRepick) yesWord(kidMiddleName, ask.gender) else "Записать ещё раз",
            onClick = onYes,
            variant = PoolButtonVariant.Secondary,
            fullWidth = true,
        )
    }
}

/**
 * The "yes" button label: picks "её" or "его" from the middle name's ending, falling back to
 * the gender, and to a neutral "Да, записать" when neither tells.
 */
private fun yesWord(middleName: String?, gender: String?): String {
    // A null middle name becomes "", so only the gender can decide.
    val tail = middleName?.trim()?.lowercase()?.orEmpty().orEmpty()
    return when {
        // The middle-name ending wins over gender. For example, " Ивановна " becomes "ивановна"
        // and gives "Да, её" even when gender is "m".
        tail.endsWith("вна") || tail.endsWith("чна") || tail.endsWith("кызы") -> "Да, её"
        tail.endsWith("ич") || tail.endsWith("оглы") -> "Да, его"
        // Only exact "f" or "m" count; null or any other value gives the neutral label.
        gender == "f" -> "Да, её"
        gender == "m" -> "Да, его"
        else -> "Да, записать"
    }
}

/** The message used when the server's message is blank. */
private fun fallbackMessage(ask: AssignAsk, kid: String): String {
    return if (ask.reason == "payer_not_family") {
        // A blank payer is treated as absent and picks the second wording.
        val payer = ask.payer.ifBlank { null }
        if (payer != null) {
            "Плательщик — $payer, а у ребёнка $kid и его родителей такой фамилии нет. " +
                "Точно его платёж?"
        } else {
            "В строке выписки нет фамилии ни ребёнка $kid, ни его родителей. Точно его платёж?"
        }
    } else {
        "Похоже, эти деньги уже записаны вручную. Записать перевод ещё раз — " +
            "только если семья действительно заплатила дважды."
    }
}
