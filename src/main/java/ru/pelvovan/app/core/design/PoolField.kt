/*
 * Wraps a Material3 outlined text field in the app's colours and corner shape, and adds a tap-only
 * mode. Error and hint share the supporting-text slot under the field. The error takes priority
 * and also puts the field into its error state. When onClick is given, the field is forced
 * read-only and a transparent box laid over it takes the taps. The field then shows a value chosen
 * elsewhere instead of accepting typing.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp

/**
 * Поле ввода дизайн-системы. [label] — подпись над полем, [placeholder] — серый текст в пустом
 * поле, [error] — красная строка под полем (поле в состоянии ошибки), [hint] — серая строка под
 * полем, когда ошибки нет. С [onClick] поле только показывает значение, тап по нему вызывает
 * [onClick] (выбор даты, времени).
 */
@Composable
fun PoolField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    placeholder: String? = null,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    error: String? = null,
    hint: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    readOnly: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The error wins over the hint. With error "Required" and hint "Optional", only "Required" is
    // shown, in Magenta700. With no error, the hint shows in Neutral700. With neither, no
    // supporting text is passed at all.
    val under = error ?: hint
    // The Box exists so the overlay can use matchParentSize and cover the whole field, including
    // the supporting text under it.
    Box(modifier) {
        // singleLine forces maxLines to 1, whatever the caller passes. readOnly turns on whenever
        // onClick is set, so onValueChange is still wired but cannot receive typed input in that
        // mode.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = readOnly || onClick != null,
            label = label?.let { { Text(it) } },
            placeholder = placeholder?.let { { Text(it, color = Neutral500) } },
            trailingIcon = trailing,
            supportingText = under?.let {
                { Text(it, color = if (error != null) Magenta700 else Neutral700, fontSize = 13.sp, lineHeight = 17.sp) }
            },
            isError = error != null,
            visualTransformation = visualTransformation,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else maxLines,
            minLines = minLines,
            shape = RoundedCornerShape(PoolCornerSmall),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Ink,
                unfocusedTextColor = Ink,
                focusedBorderColor = Cyan700,
                unfocusedBorderColor = Divider,
                focusedLabelColor = Cyan700,
                unfocusedLabelColor = Neutral700,
                cursorColor = Cyan700,
                errorBorderColor = Magenta700,
                errorLabelColor = Magenta700,
                focusedContainerColor = PoolCard,
                unfocusedContainerColor = PoolCard,
            ),
        )
        // Поверх поля: тап открывает выбор, клавиатура не появляется.
        if (onClick != null) {
            // The overlay stays in place on a disabled field, but it ignores taps because
            // clickable follows enabled.
            Box(Modifier.matchParentSize().clickable(enabled = enabled, onClick = onClick))
        }
    }
}
