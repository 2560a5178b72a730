/*
 * Displays raw digits in HH:MM form without storing the colon. Up to two digits pass through
 * unchanged.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Shows typed digits as HH:MM by inserting a colon after the first two. */
private object TimeMask : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        if (digits.length <= 2) return TransformedText(text, OffsetMapping.Identity)
        return TransformedText(
            AnnotatedString(digits.take(2) + ":" + digits.drop(2)),
            object : OffsetMapping {
                // Cursor positions after the second digit shift by one, so for "0930" shown as
                // "09:30", offset 3 maps to 4.
                override fun originalToTransformed(offset: Int) =
                    if (offset > 2) offset + 1 else offset

                // Offset 3 (just after the colon) maps back to 2, clamped to the text length.
                override fun transformedToOriginal(offset: Int) =
                    (if (offset > 2) offset - 1 else offset).coerceIn(0, digits.length)
            },
        )
    }
}
