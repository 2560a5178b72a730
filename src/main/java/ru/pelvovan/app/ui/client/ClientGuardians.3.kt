package ru.pelvovan.app.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.Magenta100
import ru.pelvovan.app.core.design.Magenta300
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.SecondParentMatch

@Composable
fun SecondParentBanner(match: SecondParentMatch, busy: Boolean, onAsk: () -> Unit) {
    // The same shape is used for clip and border so their corners line up.
    val shape = RoundedCornerShape(14.dp)
    // Order matters: the outer padding comes before clip and background so the screen margin stays
    // outside the tinted card, and the inner padding comes after the border so the text sits
    // inside it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 7.dp).clip(shape).background(Magenta100).border(1.dp, Magenta300, shape).padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(match.text, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
        if (match.canAsk) {
            // Fall back to a generic word when the child's name is missing or blank.
            val name = match.child?.trim()?.takeIf { it.isNotEmpty() } ?: "ребёнок"
            Text(
                "Попросите доступ: основной родитель получит запрос и ответит одним нажатием. Как только он даст доступ, $name появится в вашем списке — с расписанием, квитанциями и перепиской.",
                modifier = Modifier.padding(top = 6.dp),
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(10.dp))
            PoolButton(
                if (busy) "Отправляю…" else "Попросить доступ",
                onClick = onAsk,
                enabled = !busy,
                fullWidth = true,
            )
        }
    }
}

@Composable
fun SecondParentAskDialog(match: SecondParentMatch, busy: Boolean, onAsk: () -> Unit, onClose: () -> Unit) {
    // This is null when the name is missing or blank, which switches the title to the generic
    // "Ребёнок уже записан".
    val name = match.child?.trim()?.takeIf { it.isNotEmpty() }
    // Any gender other than "f" or "m", including null, gets the neutral "записан(а)" form, so the
    // title always reads grammatically.
    val verb = when (match.gender) {
        "f" -> "записана"
        "m" -> "записан"
        else -> "записан(а)"
    }
    PoolDialog(
        title = if (name == null) "Ребёнок уже записан" else "$name уже $verb",
        onClose = onClose,
        footer = {
            if (match.canAsk) {
                PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
                // While busy, the button is disabled and its label changes, so a request in flight
                // can't be sent twice.
                PoolButton(if (busy) "Отправляю…" else "Попросить доступ", onClick = onAsk, enabled = !busy)
            } else {
                PoolButton("Понятно", onClick = onClose)
            }
        },
    ) {
        DialogText(match.text)
        if (match.canAsk) {
            Spacer(Modifier.height(10.dp))
            DialogText(
                "Заявка в бассейн не нужна — её снимем, а основному родителю уйдёт запрос. Как только он даст доступ, ${name ?: "ребёнок"} появится в вашем списке и придёт уведомление.",
                color = Neutral700,
            )
        }
    }
}
