/*
 * Compose pieces for a settings screen: a two-step account deletion dialog, plus the body and
 * button row of a password change dialog. The deletion dialog keeps its own remembered code text
 * and confirmation flag. The first press of its delete button only reveals a warning, and a second
 * press hands the trimmed code to onDelete. The password pieces hold no state of their own: the
 * caller passes MutableState holders that the fields write into and the save button reads when
 * clicked.
 */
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
import androidx.compose.ui.text.input.VisualTransformation
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Ink

@Composable
private fun AccountDeleteDialog(
    view: AccountDeletionView,
    busy: Boolean,
    error: String?,
    onDelete: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Remembered for as long as the dialog stays in composition, so the typed code survives
    // recomposition but starts empty each time the dialog is shown again.
    val codeState = remember { mutableStateOf("") }
    // Set to true by the first delete press, and nothing in this function sets it back to false.
    val confirmState = remember { mutableStateOf(false) }
    // Both the dismiss callback and the cancel button ignore the close request while busy, so the
    // dialog stays open during a deletion in progress.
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
                    if (!confirmState.value) confirmState.value = true
                    else onDelete(codeState.value.trim().takeIf { it.isNotEmpty() } ?: "")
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
                // While busy, a small white spinner replaces the label inside the disabled button.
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
        // When the server forbids deletion, the code field is hidden and the delete button stays
        // disabled, so the confirmation step can never be reached.
        val canDelete = view.canDelete
        Text(
            "Аккаунт будет удалён. Действие необратимо, история в магазине переедет в гостевой профиль.",
        )
        if (canDelete) {
            Spacer(Modifier.height(8.dp))
        }
        if (canDelete) {
            // The filter keeps only digits and caps them at six, so typing "12a34567" stores
            // "123456".
            PoolField(
                value = codeState.value,
                onValueChange = { codeState.value = it.filter(Char::isDigit).take(6) },
                label = "Код с почты (если запрашивали)",
                keyboardType = KeyboardType.Number,
            )
        }
        // The caller's error text is shown whether or not deletion is allowed.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                error,
                color = Magenta700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
        // This warning appears after the first delete press, and the next press actually calls
        // onDelete.
        if (confirmState.value) {
            Spacer(Modifier.height(10.dp))
            Text(
                "Удалить аккаунт? Вернуть его будет нельзя.",
                color = violet700, fontWeight = FontWeight.ExtraBold, fontSize = 13.5.sp,
            )
        }
    }
}

/**
 * Cancel is disabled while busy, but save depends only on the caller's saveEnabled, so the caller
 * decides whether saving is also blocked while busy. On click, save reads the holders' current
 * values and passes the old password first, then the new one.
 */
@Composable
private fun passwordDialogActions(
    onCancel: () -> Unit,
    busy: Boolean,
    onSave: (String, String) -> Unit,
    saveEnabled: Boolean,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>
) {
    PoolButton(
        text = "Отмена",
        onClick = onCancel,
        variant = PoolButtonVariant.Secondary,
        enabled = !busy
    )
    PoolButton(
        text = "Сохранить",
        onClick = {
            onSave(oldPassword.value, newPassword.value)
        },
        enabled = saveEnabled
    )
}

/**
 * Both fields store raw input without filtering. A single passwordVisible flag masks or unmasks
 * both fields, although the toggle button sits only in the new-password field.
 */
@Composable
private fun passwordDialogContent(
    showError: Boolean,
    hint: String?,
    note: String?,
    oldPassword: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    newPassword: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") scope: ColumnScope
) {
    Text(
        text = "Прежний пароль спрашиваем даже у вошедшего: телефон на бортике не должен отдавать кабинет навсегда. Остальные сессии закроются.",
        color = Ink,
        fontSize = 14.sp,
        lineHeight = 19.sp
    )
    Spacer(Modifier.height(12.dp))
    // No trailing toggle here, so the old password's visibility follows the button placed on the
    // field below.
    PoolField(
        value = oldPassword.value,
        onValueChange = { oldPassword.value = it },
        label = "Прежний пароль",
        keyboardType = KeyboardType.Password,
        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation()
    )
    Spacer(Modifier.height(10.dp))
    PoolField(
        value = newPassword.value,
        onValueChange = { newPassword.value = it },
        label = "Новый пароль",
        keyboardType = KeyboardType.Password,
        trailingSlot = {
            PoolButton(
                text = if (passwordVisible.value) "Скрыть" else "Показать",
                onClick = { passwordVisible.value = !passwordVisible.value },
                variant = PoolButtonVariant.Ghost,
                compact = true
            )
        },
        // The hint is always shown and doubles as the error text when the new password is rejected.
        supportingText = hint,
        errorText = if (showError) hint else null,
        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation()
    )
    // The note appears only when it has non-blank text, so null, empty or whitespace-only input
    // shows nothing.
    if (!note.isNullOrBlank()) {
        Spacer(Modifier.height(10.dp))
        Text(
            text = note,
            color = Magenta700,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
    }
}
