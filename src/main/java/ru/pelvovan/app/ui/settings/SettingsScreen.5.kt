package ru.pelvovan.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.data.remote.AccountDeletionView

/**
 * Shows the delete button and password field only when view.canDelete is true. Otherwise only the
 * refusal text is shown and Cancel is the sole action.
 */
@Composable
private fun AccountDeleteDialog(
    view: AccountDeletionView,
    busy: Boolean,
    error: String?,
    onDelete: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Remembered state lasts only while the dialog is in composition, so each time it opens the
    // password starts empty.
    val password = remember { mutableStateOf("") }
    val reveal = remember { mutableStateOf(false) }
    // While busy, both outside dismiss and Cancel are blocked. Delete stays disabled until a
    // password is typed.
    PoolDialog(
        title = "Удалить учётную запись?",
        onDismiss = { if (!busy) onClose() },
        actions = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
            if (view.canDelete) PoolButton(
                label = "Удалить аккаунт",
                onClick = { onDelete(password.value) },
                danger = true,
                enabled = password.value.isNotEmpty() && !busy,
            )
        },
        body = {
            if (!view.canDelete) {
                // If refusal is null, a default message is shown instead.
                Text(view.refusal ?: "Эту учётную запись удаляет клуб.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
                // Ends the body here, so a refused account never sees the warnings or the password
                // field.
                return@PoolDialog
            }
            view.warnings.forEachIndexed { i, warning ->
                if (i > 0) Spacer(Modifier.height(8.dp))
                // Only the first warning uses Ink; later ones are muted and spaced 8dp apart.
                Text(
                    warning,
                    color = if (i == 0) Ink else Neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            }
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = password.value,
                onChange = { password.value = it },
                label = "Пароль",
                keyboardType = KeyboardType.Password,
                helpText = "Спрашиваем, чтобы аккаунт не удалили с вашего незакрытого телефона",
                visualTransformation = if (reveal.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailing = {
                    PoolButton(
                        label = if (reveal.value) "Скрыть" else "Показать",
                        onClick = { reveal.value = !reveal.value },
                        variant = PoolButtonVariant.Ghost,
                        small = true,
                    )
                },
            )
            // A blank error message is not shown.
            error?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Magenta700, fontSize = 14.sp, lineHeight = 19.sp)
            }
        },
    )
}

/** Диалог смены пароля: текущий и новый пароль, длина нового проверяется локально по [min]. */
@Composable
private fun PasswordDialog(
    busy: Boolean,
    min: Int,
    error: String?,
    onSave: (current: String, next: String) -> Unit,
    onClose: () -> Unit,
) {
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    // One flag drives both fields, so the toggle on the new-password field also reveals the
    // current password.
    val reveal = remember { mutableStateOf(false) }
    // Empty input is not flagged. A non-null error always wins over this local message, e.g. min 8
    // with "abc" shows the server error if one is set.
    val tooShort = next.value.isNotEmpty() && next.value.length < min
    val canSave = current.value.isNotEmpty() && next.value.length >= min && !busy
    // Only 4 and 8 are spelled out in words; any other value prints as digits, e.g. min 6 gives
    // "Не короче 6 символов".
    val hint = "Не короче ${
        when (min) {
            4 -> "четырёх"
            8 -> "восьми"
            else -> min.toString()
        }
    } символов"
    PoolDialog(
        title = "Сменить пароль",
        onDismiss = { if (!busy) onClose() },
        actions = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
            PoolButton("Сохранить", onClick = { onSave(current.value, next.value) }, enabled = canSave)
        },
        body = {
            PoolField(
                value = current.value,
                onChange = { current.value = it },
                label = "Текущий пароль",
                singleLine = true,
                keyboardType = KeyboardType.Password,
                visualTransformation = if (reveal.value) VisualTransformation.None else PasswordVisualTransformation(),
            )
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = next.value,
                onChange = { next.value = it },
                label = "Новый пароль",
                singleLine = true,
                keyboardType = KeyboardType.Password,
                helpText = hint,
                errorText = error ?: if (tooShort) "Пароль слишком короткий" else null,
                visualTransformation = if (reveal.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailing = {
                    PoolButton(
                        label = if (reveal.value) "Скрыть" else "Показать",
                        onClick = { reveal.value = !reveal.value },
                        variant = PoolButtonVariant.Ghost,
                        small = true,
                    )
                },
            )
        },
    )
}
