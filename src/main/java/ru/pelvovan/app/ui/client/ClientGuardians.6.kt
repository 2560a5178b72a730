package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.shareText

@Composable
fun rememberGuardianLinkActions(viewModel: ClientViewModel): GuardianLinkActions {
    val clipboard = LocalClipboardManager.current
    // Keyed on clipboard and viewModel, so the callbacks survive recomposition and are rebuilt
    // only when either changes.
    return remember(clipboard, viewModel) {
        GuardianLinkActions(
            onSend = { link ->
                val text = link.text?.takeIf { it.isNotBlank() } ?: link.url
                // Copy the text when it could not be shared.
                if (!text.shareText()) {
                    // The full message is copied here, not just the link, and the copied notice
                    // fires only on this fallback.
                    clipboard.setText(AnnotatedString(text))
                    viewModel.guardianLinkCopied()
                }
            },
            onCopy = { link ->
                clipboard.setText(AnnotatedString(link.url))
                viewModel.guardianLinkCopied()
            },
        )
    }
}

@Composable
fun InviteGuardianDialog(
    athlete: Athlete,
    busy: Boolean,
    onSend: (fio: String, phone: String) -> Unit,
    onClose: () -> Unit,
) {
    // Plain remember, so typed values are lost once the dialog leaves composition.
    var fio by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Sending needs a non-blank name, a complete phone and no request in flight. The name is
    // trimmed; the phone goes unchanged.
    PoolDialog(
        title = "Пригласить второго родителя",
        onClose = onClose,
        footer = {
            PoolButton(text = "Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                text = if (busy) "Получаю…" else "Получить ссылку",
                onClick = { onSend(fio.trim(), phone) },
                enabled = fio.isNotBlank() && phoneComplete(phone) && !busy,
            )
        },
    ) {
        DialogText(
            "Бассейн выдаст ссылку на 7 дней — перешлите её в мессенджере. " +
                "По ней второй родитель придумает свой пароль и будет видеть ${athlete.firstName.nameAccusative()} " +
                "в кабинете и в приложении.",
            color = Neutral700,
        )
        Spacer(Modifier.height(12.dp))
        // Fields lock while busy so input cannot change mid-request.
        PoolField(
            value = fio,
            onValueChange = { fio = it },
            label = "ФИО второго родителя",
            placeholder = "Фамилия Имя Отчество",
            enabled = !busy,
        )
        Spacer(Modifier.height(10.dp))
        PhoneField(
            value = phone,
            onValueChange = { phone = it },
            label = "Его телефон",
            placeholder = "Ссылка сработает только для этого номера",
            enabled = !busy,
        )
    }
}
