/*
 * Shows up to ten stored digits behind a +7- prefix with dashes, and hands PhoneOffsets the cursor
 * mapping.
 */
package ru.pelvovan.app.core.design

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object PhoneMask : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText = TransformedText(
        AnnotatedString(buildString {
            append("+7-")
            text.text.forEachIndexed { i, c ->
                if (i == 3 || i == 6 || i == 8) append('-')
                append(c)
            }
        }),
        PhoneOffsets,
    )
}
