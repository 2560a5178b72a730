/*
 * Renders an admin dialog for sending a sick-leave certificate back for review, in two phases
 * chosen by the ReopenAsk passed in. While ask.done is null it shows a confirmation built from
 * ask.preview, using fields of ask.cert as fallbacks, and hands the action to onReopen. Once
 * ask.done is set, the same call renders ReopenDoneDialog instead. The composables keep no state
 * of their own apart from scroll position, so every phase change and the busy lock come from the
 * caller updating ask. ReopenLine draws the bulleted rows for both phases.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.data.remote.ReopenResult
import ru.pelvovan.app.ui.common.sickPeriod

/**
 * Диалог возврата больничной на проверку. Две фазы по `ask`.
 *
 * Фаза ask.done == null (подтверждение/предпросмотр): «Вернуть на проверку — {спортсмен}»,
 *   период; строки-инструкции из preview.lines; если есть готовый текст сообщения —
 *   блок «Семье придёт сообщение» курсивом. «Отмена» / «Вернуть». Пока предпросмотра нет —
 *   нейтральная строка; на время ask.busy кнопки неактивны.
 *
 * Фаза ask.done != null (итог): заголовок «Больничный на проверке», тост, список того, что
 *   ещё осталось проверить, и одна кнопка «Понятно».
 *
 * @param ask состояние диалога (предпросмотр, итог, занятость).
 * @param onReopen сделать возврат.
 * @param onClose закрыть.
 */
@Composable
fun SickReopenDialog(
    ask: ReopenAsk,
    onReopen: () -> Unit,
    onClose: () -> Unit,
) {
    // ── фаза 2: итог ──────────────────────────────────────────────────────
    val done = ask.done
    // A non-null result takes priority over preview and busy. The early return keeps the
    // confirmation dialog from also being composed in the same pass.
    if (done != null) {
        ReopenDoneDialog(done = done, onClose = onClose)
        return
    }

    // ── фаза 1: подтверждение / предпросмотр ───────────────────────────────
    val preview = ask.preview
    // The name falls back in order: a non-blank preview name, then the certificate's athleteName,
    // then the literal "Справка". For example, a preview name of "  " and a certificate name of
    // null give the title "Вернуть на проверку — Справка".
    val name = preview?.athleteName?.takeIf { it.isNotBlank() }
        ?: ask.cert.athleteName ?: "Справка"
    // A blank preview period counts as missing, so the period is then formatted from the
    // certificate's absentFrom/absentTo.
    val period = preview?.period?.takeIf { it.isNotBlank() }
        ?: ask.cert.let { sickPeriod(it.absentFrom, it.absentTo) }

    // While busy, both buttons are disabled and outside dismissal is ignored, so the dialog cannot
    // close mid-request. "Вернуть" also needs a loaded preview, which means the action can never
    // fire before the user has seen what it will do.
    PoolDialog(
        title = "Вернуть на проверку — $name",
        onDismiss = { if (!ask.busy) onClose() },
        actions = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
                enabled = !ask.busy,
            )
            PoolButton(
                text = "Вернуть",
                onClick = onReopen,
                enabled = preview != null && !ask.busy,
            )
        },
        content = {
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The space is added only for a non-blank period. A blank period yields just
                // "больничный" with no trailing space.
                SickNote(text = "больничный" + if (period.isNotBlank()) " $period" else "")
                Spacer(Modifier.height(8.dp))
                // A null preview means it has not arrived yet. Only the placeholder line is shown,
                // and "Вернуть" stays disabled by the check above.
                if (preview == null) {
                    // предпросмотр ещё грузится
                    Text(
                        text = "Смотрим, что снимется…",
                        color = Neutral700,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                } else {
                    // Only index 0 is passed as first, so the first instruction line is drawn in
                    // Ink and the rest in Neutral700.
                    preview.lines.forEachIndexed { i, line ->
                        ReopenLine(text = line, first = i == 0)
                    }
                    // The family-message block appears only when the message and its text are both
                    // non-null and the text is non-blank. Otherwise nothing is added, not even the
                    // spacer.
                    preview.message?.text?.takeIf { it.isNotBlank() }?.let { msg ->
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = "Семье придёт сообщение:",
                            color = Ink,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 18.sp,
                        )
                        Text(
                            text = "«$msg»",
                            color = Neutral700,
                            fontSize = 14.sp,
                            fontStyle = FontStyle.Italic,
                            lineHeight = 19.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
        },
    )
}

/** Фаза 2: итог возврата. Одна кнопка «Понятно». */
@Composable
private fun ReopenDoneDialog(done: ReopenResult, onClose: () -> Unit) {
    // Unlike phase 1, dismissal here is not gated on busy. Both the outside tap and "Понятно" call
    // onClose directly.
    PoolDialog(
        title = "Больничный на проверке",
        onDismiss = onClose,
        actions = {
            PoolButton(
                text = "Понятно",
                onClick = onClose,
            )
        },
        content = {
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null or blank toast is skipped entirely, so the column can start directly with
                // the remaining-items list.
                done.toast?.takeIf { it.isNotBlank() }?.let { toast ->
                    Text(
                        text = toast,
                        color = Ink,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                }
                // Null or blank entries of leftToCheck are dropped. If nothing remains, the spacer
                // and list are omitted, and the dialog can show only its title and button.
                val left = done.leftToCheck.mapNotNull { it.text?.takeIf { t -> t.isNotBlank() } }
                if (left.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    // Every remaining item is passed first = false, so all of them use the
                    // secondary Neutral700 colour.
                    left.forEach { line ->
                        ReopenLine(text = line, first = false)
                    }
                }
            }
        },
    )
}

/** Строка-инструкция/пункт «осталось проверить»: маркер «•» + текст с переносом. */
@Composable
private fun ReopenLine(text: String, first: Boolean) {
    // Top alignment keeps the bullet on the first line of wrapped text, and the top padding spaces
    // consecutive rows apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 14.dp width keeps the text column aligned across rows whatever the bullet's
        // glyph width.
        Text(
            text = "•",
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
            modifier = Modifier.width(14.dp),
        )
        // weight(1f) gives the text all width left after the bullet, so long lines wrap inside the
        // row instead of pushing past the dialog edge.
        Text(
            text = text,
            color = if (first) Ink else Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
            modifier = Modifier.weight(1f),
        )
    }
}
