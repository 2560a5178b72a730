/*
 * Translates cursor positions between the raw digits and PhoneMask output, adding the prefix plus
 * each dash already passed.
 */
package ru.pelvovan.app.core.design

import androidx.compose.ui.text.input.OffsetMapping
import kotlin.ranges.coerceIn

// Сопоставление позиций курсора между 10 цифрами и маской «+7-XXX-XXX-YY-ZZ».
internal object PhoneOffsets : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int = when {
        // Начало -> сразу после «+7-».
        offset <= 0 -> 3
        offset <= 3 -> offset + 3
        // Example: offset 5 maps to 5 + 4 = 9, just after the fifth digit in +7-916-12.
        offset <= 6 -> offset + 4
        offset <= 8 -> offset + 5
        else -> minOf(offset + 6, 16)
    }

    override fun transformedToOriginal(offset: Int): Int {
        val raw = when {
            offset <= 3 -> 0
            offset <= 6 -> offset - 3
            offset <= 10 -> offset - 4
            offset <= 13 -> offset - 5
            else -> minOf(offset - 6, 10)
        }
        // The result always stays within 0..10.
        return raw.coerceIn(0, 10)
    }
}
