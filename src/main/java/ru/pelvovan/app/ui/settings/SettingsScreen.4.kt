package ru.pelvovan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneForServer

@Composable
private fun EmailRow(email: String?, onEdit: () -> Unit) {
    // Whitespace-only email counts as missing, so the italic placeholder and "Указать" are shown.
    val shown = email?.trim().orEmpty()
    FieldRow("Почта") {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (shown.isNotEmpty()) {
                Text(shown, fontSize = 14.sp, lineHeight = 19.sp, color = Ink)
            } else {
                Text(
                    "не указана", fontSize = 13.5.sp, lineHeight = 18.sp,
                    fontStyle = FontStyle.Italic, color = Magenta700,
                )
            }
            PoolButton(
                if (shown.isEmpty()) "Указать" else "Сменить", onEdit,
                PoolButtonVariant.Secondary, compact = true,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Понадобится, чтобы восстановить пароль, если вы его забудете: ссылка придёт на эту почту",
            fontSize = 13.sp, lineHeight = 17.sp, color = Neutral700,
        )
    }
}

/**
 * Модалка «Ваши данные»: фамилия, имя, почта и телефон в редактируемом виде
 * и кнопка «Сохранить». Телефон и пароль отправляются только при смене
 * телефона; иначе вместо них передаётся null.
 */
@Composable
private fun ProfileDialog(
    busy: Boolean,
    lastName: String,
    firstName: String,
    email: String,
    phone: String,
    error: String?,
    onSave: (last: String, first: String, email: String?, phone: String?, password: String?) -> Unit,
    onClose: () -> Unit,
) {
    // Unkeyed remember: the fields take their starting values once, and later changes to these
    // parameters do not reset what the user has typed.
    var last by remember { mutableStateOf(lastName) }
    var first by remember { mutableStateOf(firstName) }
    var mail by remember { mutableStateOf(email) }
    var phoneState by remember { mutableStateOf(phone) }
    var password by remember { mutableStateOf("") }
    // Compared with the phone the dialog opened with, so typing the original number back counts as
    // unchanged and needs no password.
    val phoneChanged = phoneState != phone

    // Поднимается, если при сохранении почта не прошла проверку
    var emailTouched by remember { mutableStateOf(false) }
    // Not keyed on the edited fields: the lambda reads last, first, mail, phoneState and password
    // through their state holders at click time, so it always sends current values.
    val save = remember(phoneChanged, onSave) {
        {
            // An invalid email blocks every save, even when only the name changed.
            if (!emailLooksValid(mail)) {
                emailTouched = true
            } else if (phoneChanged) {
                // The phone is sent in its phoneForServer form, not as typed.
                onSave(
                    last, first, mail,
                    phoneForServer(phoneState),
                    password,
                )
            } else {
                onSave(last, first, mail, null, null)
            }
        }
    }
    PoolDialog(
        title = "Ваши данные",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton(
                "Сохранить", save,
                enabled = !busy &&
                    (last.isNotBlank() || first.isNotBlank()) &&
                    (!phoneChanged || (phoneComplete(phoneState) && password.isNotEmpty())),
            )
        },
    ) {

        if (error != null) Text(error, fontSize = 13.5.sp, color = Magenta700)
    }
}
