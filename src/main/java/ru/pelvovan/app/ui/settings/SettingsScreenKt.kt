package ru.pelvovan.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.slate900
import ru.pelvovan.app.core.design.violet700
import ru.pelvovan.app.data.remote.AccountDeletionView

// Поля диалога профиля; состояние полей хранит сам ProfileDialog.
@Composable
private fun ColumnScope.ProfileDialogContent(
    phoneChanged: Boolean,
    error: String?,
    lastName: MutableState<String>,
    firstName: MutableState<String>,
    email: MutableState<String>,
    emailInvalid: MutableState<Boolean>,
    phone: MutableState<String>,
    currentPassword: MutableState<String>,
) {
    // Weight without fill lets a short form stay compact, while a long one shrinks to fit the
    // dialog and scrolls instead of pushing the footer off screen.
    Column(
        Modifier
            .weight(1f, false)
            .verticalScroll(rememberScrollState()),
    ) {
        PoolField(
            value = lastName.value,
            onValueChange = { lastName.value = it },
            label = "Фамилия",
        )
        Spacer(Modifier.height(10.dp))
        PoolField(
            value = firstName.value,
            onValueChange = { firstName.value = it },
            label = "Имя",
        )
        Spacer(Modifier.height(10.dp))
        // Any edit clears the invalid flag, so the typo message disappears as soon as the user
        // starts correcting the address.
        PoolField(
            value = email.value,
            onValueChange = {
                email.value = it
                emailInvalid.value = false
            },
            label = "Электронная почта",
            keyboardType = KeyboardType.Email,
            supportingText = "Понадобится, чтобы восстановить пароль, если вы его забудете: ссылка придёт на эту почту",
            errorText = if (emailInvalid.value) {
                "Похоже, в адресе опечатка: нужен вид name@mail.ru"
            } else {
                null
            },
        )
        Spacer(Modifier.height(10.dp))
        PhoneField(
            value = phone.value,
            onValueChange = { phone.value = it },
            // Телефон тут и есть логин: подсказка предупреждает о смене входа ещё до сохранения.
            label = "Телефон — он же вход",
            supportingText = if (phoneChanged) {
                "Номер для входа изменится; на других устройствах придётся войти заново."
            } else {
                null
            },
        )
        if (phoneChanged) {
            // Телефон-логин: его смена ломает вход, поэтому подтверждаем личность паролем.
            Spacer(Modifier.height(10.dp))
            PoolField(
                value = currentPassword.value,
                onValueChange = { currentPassword.value = it },
                label = "Текущий пароль",
                keyboardType = KeyboardType.Password,
                visualTransformation = PasswordVisualTransformation(),
            )
        }
        // The error is inside the scrolling column, so on a small screen it can sit below the
        // visible area.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                error,
                color = Magenta700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Deletion confirmation. The code and confirm state are remembered here, so they start fresh each
 * time the dialog enters composition.
 */
@Composable
private fun AccountDeleteDialog(
    view: AccountDeletionView,
    busy: Boolean,
    error: String?,
    onDelete: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Input keeps digits only, at most six: "12a3 4567" becomes "123456". On Delete the value is
    // trimmed and an empty field is passed as "".
    val codeState = remember { mutableStateOf("") }
    val confirmState = remember { mutableStateOf(false) }
    // While a request is busy, both the dialog close and Cancel are ignored, so the dialog cannot
    // vanish mid-deletion.
    PoolDialog(
        title = if (view.canDelete) "Удалить аккаунт?" else "Удалить аккаунт",
        onClose = { if (!busy) onClose() },
        footer = {
            TextButton(
                onClick = { if (!busy) onClose() }, enabled = !busy,
                colors = ButtonDefaults.textButtonColors(contentColor = slate900),
            ) {
                Text("Отмена")
            }
            Spacer(Modifier.width(8.dp))
            // Кнопка активна, только если сервер разрешил удаление этого аккаунта.
            Button(
                onClick = {
                    onDelete(codeState.value.trim().takeIf { it.isNotEmpty() } ?: "")
                },
                enabled = !busy && view.canDelete,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Magenta700,
                    contentColor = Color.White,
                    disabledContainerColor = slate900.copy(alpha = 0.12f),
                    disabledContentColor = slate900.copy(alpha = 0.45f),
                ),
                shape = RoundedCornerShape(12.dp),
            ) {
                // While busy the button is disabled, so the spinner only shows progress and a
                // second tap cannot start another delete.
                if (busy) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                } else {
                    Text("Удалить")
                }
            }
        },
    ) {
        val canDelete = view.canDelete
        Text(
            "Аккаунт будет удалён. Действие необратимо, история в магазине переедет в гостевой профиль.",
        )
        if (canDelete) {
            Spacer(Modifier.height(8.dp))
        }
        // Without server permission there is no code field, only the warning text, and the Delete
        // button stays disabled.
        if (canDelete) {
            PoolField(
                value = codeState.value,
                onValueChange = { codeState.value = it.filter(Char::isDigit).take(6) },
                label = "Код с почты (если запрашивали)",
                keyboardType = KeyboardType.Number,
            )
        }
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                error,
                color = Magenta700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
        if (confirmState.value) {
            Spacer(Modifier.height(10.dp))
            Text(
                "Удалить аккаунт? Вернуть его будет нельзя.",
                color = violet700, fontWeight = FontWeight.ExtraBold, fontSize = 13.5.sp,
            )
        }
    }
}
