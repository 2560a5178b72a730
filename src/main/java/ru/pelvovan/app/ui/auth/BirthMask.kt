package ru.pelvovan.app.ui.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// маска для поля даты рождения: внутри держим только цифры, показываем с разделителями
object BirthMask : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val transformed = birthShown(raw)
        // разделители стоят после 2-го и 4-го символа исходного текста
        val offsetMap = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                var o = offset
                // Raw offsets 3-4 pass one separator and 5+ pass two, so raw 5 maps to shown 7.
                if (o > 4) o += 2 else if (o > 2) o++
                return o.coerceIn(0, transformed.length)
            }
            override fun transformedToOriginal(offset: Int): Int {
                var o = offset
                // Inverse of the above: shown 3-5 drop one separator and 6+ drop two, so shown 7
                // maps back to raw 5.
                if (o > 5) o -= 2 else if (o > 2) o--
                return o.coerceIn(0, raw.length)
            }
        }
        return TransformedText(AnnotatedString(transformed), offsetMap)
    }
}
