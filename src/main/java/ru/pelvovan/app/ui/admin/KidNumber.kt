/*
 * Formats and parses kid numbers and names for the admin screens. kidNoText turns a positive
 * number into a label, and KidNameText shows that label after the name, in a smaller gray span.
 * kidFullName adds a middle name unless the name already holds it. kidNoQuery and kidNoAsked pull
 * a marked five-digit number out of search input.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Neutral700

/**
 * Null, zero and negative numbers give null, so no label is drawn; for example, 7 becomes "№ 7",
 * and the no-break space keeps the sign and the digits on one line.
 */
fun kidNoText(no: Int?): String? = no?.takeIf { it > 0 }?.let { "№\u00a0$it" }

fun kidFullName(name: String, middle: String?): String {
    // A null or blank middle name returns the name as given, without trimming it.
    val m = middle?.trim()?.takeIf { it.isNotEmpty() } ?: return name
    val base = name.trim()
    // For example, the name "Ivanov Petr" with the middle "petr" already ends with " petr" when
    // case is ignored, so it comes back unchanged and the word is not repeated.
    return if (base.endsWith(" $m", ignoreCase = true) || base.equals(m, ignoreCase = true)) base
    else "$base $m"
}

// A five-digit kid number, optionally prefixed by a marker such as "№", "#" or "л/с".
private val KID_NO_QUERY = Regex("(?:№|#|n|no\\.?|л\\s*[/.\\\\]?\\s*с\\.?|лиц(?:евой)?\\.?\\s*сч(?:[её]т)?\\.?)\\s*:?\\s*(\\d{5})")

/**
 * The input is lowercased only for matching: "Л/с 01234" gives "01234", and any query that doesn't
 * match comes back trimmed, in its original case.
 */
fun kidNoQuery(query: String): String {
    val q = query.trim()
    return KID_NO_QUERY.matchEntire(q.lowercase())?.groupValues?.get(1) ?: q
}

/**
 * Works the same way, but gives null instead of the query when no marked number is found.
 */
fun kidNoAsked(query: String): String? =
    KID_NO_QUERY.matchEntire(query.trim().lowercase())?.groupValues?.get(1)

@Composable
fun KidNameText(
    name: String,
    no: Int?,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    fontSize: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    color: Color = Color.Unspecified,
    noSize: TextUnit = 12.5.sp,
) {
    val label = kidNoText(no)
    val annotated = buildAnnotatedString {
        append(name)
        // With no label, only the name is added, with no trailing space.
        if (label != null) {
            append(' ')
            withStyle(
                SpanStyle(
                    color = Neutral700,
                    fontSize = noSize,
                    fontWeight = FontWeight.Normal,
                    fontStyle = FontStyle.Normal,
                ),
            ) { append(label) }
        }
    }
    Text(
        text = annotated,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        lineHeight = lineHeight,
        style = style,
    )
}
