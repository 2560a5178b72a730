package ru.pelvovan.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700

@Composable
private fun passwordDialogActions(
    onCancel: () -> Unit,
    busy: Boolean,
    onSave: (String, String) -> Unit,
    saveEnabled: Boolean,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>
) {
    // Cancel is disabled while busy, so the dialog cannot be dismissed while a save is running.
    PoolButton(
        text = "Отмена",
        onClick = onCancel,
        variant = PoolButtonVariant.Secondary,
        enabled = !busy
    )
    // Reads both fields at click time, so onSave gets what is typed at that moment. Whether it can
    // fire depends only on saveEnabled, which the caller supplies.
    PoolButton(
        text = "Сохранить",
        onClick = {
            onSave(oldPassword.value, newPassword.value)
        },
        enabled = saveEnabled
    )
}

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
    // This field has no toggle of its own. It follows the same passwordVisible flag that the
    // new-password field's button flips, so one tap reveals or hides both.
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
    // The spacer sits inside the check, so a null or blank note leaves no gap.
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
