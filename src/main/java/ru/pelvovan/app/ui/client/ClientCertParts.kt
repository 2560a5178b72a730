/*
 * Lets the user choose which kind of certificate to attach and, when several children are listed,
 * which child it is for. CertAttachPanel offers the CertKind entries, dropping CLEARANCE unless at
 * least one athlete has certRequired exactly false (a null does not count), and reports the choice
 * through onPick. CertChildPickDialog then turns a chosen kind into a chosen athlete. The panel
 * draws either full cards with explanations or, when compact, one full-width button per kind.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.Athlete

/**
 * Выбор вида справки: по карточке на вид, с пояснением и кнопкой «Приложить».
 * [compact] — без пояснений, одной строкой кнопок.
 */
@Composable
internal fun CertAttachPanel(
    athletes: List<Athlete>,
    onPick: (CertKind) -> Unit,
    fileSent: Boolean,
    enabled: Boolean,
    compact: Boolean,
) {
    // Группа здоровья нужна только детям, которым бассейн её требует.
    val kinds = CertKind.entries.filter { it != CertKind.CLEARANCE || athletes.any { a -> a.certRequired == false } }
    // Compact mode spaces the buttons 6 dp apart; full mode adds no spacing of its own between the
    // cards.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 0.dp)) {
        if (!compact) SectionKicker("Какую справку приложить")
        // The confirmation sits above the choices and does not hide them, so another certificate
        // can still be picked after one was sent.
        if (fileSent) {
            Text("Справка отправлена — администратор проверит её и ответит уведомлением.", color = Cyan700, fontSize = 14.sp, lineHeight = 19.sp)
        }
        kinds.forEach { kind ->
            if (compact) {
                PoolButton(kind.title, { onPick(kind) }, PoolButtonVariant.Secondary, enabled = enabled, fullWidth = true)
            } else {
                // When disabled, the card gets a null click handler and its button is disabled
                // too, so nothing reacts; when enabled, both the card tap and the button call
                // onPick with the same kind.
                Column(Modifier.fillMaxWidth().poolBlock(gap = 5.dp, onClick = if (enabled) ({ onPick(kind) }) else null)) {
                    Text(kind.title, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                    Text(kind.about, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
                    Spacer(Modifier.height(8.dp))
                    PoolButton("Приложить", { onPick(kind) }, PoolButtonVariant.Secondary, enabled = enabled, compact = true)
                }
            }
        }
    }
}

/** Для кого справка — когда детей несколько. */
@Composable
internal fun CertChildPickDialog(
    kind: CertKind,
    athletes: List<Athlete>,
    onPick: (Athlete) -> Unit,
    onDismiss: () -> Unit,
) {
    // Cancel and outside dismissal both go to onDismiss; picking a child only calls onPick, so
    // closing the dialog after a pick is left to the caller.
    PoolDialog(
        title = kind.title,
        onDismiss = onDismiss,
        actions = { PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary) },
    ) {
        DialogText("Для кого справка?", Neutral700)
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // One full-width button per athlete, in list order; an empty list leaves only the
            // question and Cancel.
            athletes.forEach { a ->
                PoolButton(a.fullName, { onPick(a) }, PoolButtonVariant.Secondary, fullWidth = true)
            }
        }
    }
}
