package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/** Жирный кусок текста новости: `**так**`. */
internal val NEWS_BOLD = Regex("\\*\\*(.+?)\\*\\*")

/** Абзацы текста: разделены пустой строкой; пустые отброшены. */
fun newsParagraphs(body: String): List<String> =
    body.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }

/** Абзац без разметки `**…**`, размеченные куски — жирным. */
fun newsBoldText(paragraph: String): AnnotatedString {
    val r = BoldRender(paragraph)
    return buildAnnotatedString {
        r.plain.forEachIndexed { i, c ->
            if (r.bold[i]) withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(c) } else append(c)
        }
    }
}
