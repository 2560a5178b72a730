/*
 * Shows text with a space after its fourth character, and the offset mapping moves cursor
 * positions between the raw and displayed text.
 */
package ru.pelvovan.app.ui.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * VisualTransformation для паспорта: пробел после 4 цифр.
 * Корректно маппит курсор.
 */
object PassportMask : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // For example, 123456 displays as 1234 56, while text of four or fewer characters stays
        // unchanged.
        val out = if (raw.length > 4) raw.substring(0, 4) + " " + raw.substring(4) else raw
        val map = object : OffsetMapping {
            // Offsets past 4 skip the inserted space, so raw 5 maps to 6, clamped to the shown
            // length.
            override fun originalToTransformed(offset: Int) =
                (if (offset > 4) offset + 1 else offset).coerceIn(0, out.length)
            override fun transformedToOriginal(offset: Int) =
                (if (offset > 4) offset - 1 else offset).coerceIn(0, raw.length)
        }
        return TransformedText(AnnotatedString(out), map)
    }
}
