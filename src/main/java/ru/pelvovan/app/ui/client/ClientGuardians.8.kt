package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.Athlete

@Composable
private fun RemoveGuardianButtons(onCancel: () -> Unit, onRemove: () -> Unit, busy: Boolean) {
    PoolButton("Отмена", onCancel, PoolButtonVariant.Secondary)
    // Only the destructive button locks while busy, so cancelling always remains possible.
    PoolButton("Убрать", onRemove, destructive = true, enabled = !busy)
}

@Composable
private fun ColumnScope.RemoveGuardianText(s: String, athlete: Athlete?) {
    // Without an athlete or first name, a generic word is used and nameAccusative is never called.
    val who = athlete?.firstName?.let(::nameAccusative) ?: "ребёнка"
    DialogText("$s больше не увидит $who в кабинете и приложении. Пригласить снова можно в любой момент.", Neutral700)
}

@Composable
fun LeaveGuardedDialog(athlete: Athlete, busy: Boolean, onConfirm: () -> Unit, onClose: () -> Unit) {
    PoolDialog(
        title = "Больше не видеть ${nameAccusative(athlete.firstName)}?",
        onClose = onClose,
        buttons = { LeaveGuardedButtons(onClose, onConfirm, busy) },
    ) {
        val firstName = athlete.firstName
        // A blank main-parent name counts as missing, so the parenthesised note is dropped rather
        // than shown empty.
        val mainParent = athlete.mainParent?.takeIf { it.isNotBlank() }
        // The note carries its own leading space, so the text joins "родителя" directly and reads
        // cleanly whether or not a name is present.
        val mainParentNote = if (mainParent != null) " ($mainParent)" else ""
        DialogText(
            "$firstName пропадёт из вашего кабинета и приложения — вместе " +
                "с расписанием, квитанциями и перепиской. У основного родителя" +
                "$mainParentNote всё останется как было. Вернуть ребёнка можно " +
                "только новым приглашением от него.",
            Neutral700,
        )
    }
}

@Composable
private fun LeaveGuardedButtons(onCancel: () -> Unit, onConfirm: () -> Unit, busy: Boolean) {
    PoolButton("Отмена", onCancel, PoolButtonVariant.Secondary)
    PoolButton("Больше не видеть", onConfirm, destructive = true, enabled = !busy)
}

@Composable
fun AcceptInviteDialog(
    busy: Boolean,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The text lives only while this dialog stays composed, and a reopened dialog starts empty.
    var link by remember { mutableStateOf("") }
    PoolDialog(
        title = "Ссылка от другого родителя",
        onClose = onClose,
        buttons = { AcceptInviteButtons(onClose, onSend, busy, link) },
    ) { AcceptInviteText(busy, link) { link = it } }
}

@Composable
private fun AcceptInviteButtons(onClose: () -> Unit, onSend: (String) -> Unit, busy: Boolean, link: String) {
    PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
    // The link is sent exactly as typed, untrimmed, and only when it has non-whitespace text and
    // nothing is in progress.
    PoolButton("Принять", { onSend(link) }, enabled = link.isNotBlank() && !busy)
}

@Composable
private fun ColumnScope.AcceptInviteText(busy: Boolean, link: String, setLink: (String) -> Unit) {
    DialogText(
        "Вас пригласили видеть ребёнка вторым родителем? Вставьте ссылку из сообщения целиком " +
            "— ребёнок появится в «Детях». Сработает, только если приглашение отправили на ваш номер.",
        Neutral700,
    )
    Spacer(Modifier.height(12.dp))
    PoolField(
        value = link,
        onValueChange = setLink,
        label = "Ссылка",
        placeholder = "https://…/invite/#…",
        singleLine = false,
        minLines = 2,
        enabled = !busy,
    )
}
