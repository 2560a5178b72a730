package ru.pelvovan.app.core.design

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

// Отметки своего сообщения: одна серая галочка — отправлено, две цветные — прочитано адресатом,
// дополнительно «понятно», если адресат подтвердил.
fun ownMessageTicks(readAt: String?, ackedAt: String?): AnnotatedString {
    // An acknowledgement counts as read even when readAt is null.
    val read = readAt != null || ackedAt != null
    return buildAnnotatedString {
        append(" · ")
        withStyle(SpanStyle(color = if (read) Cyan600 else Neutral500, fontSize = 12.sp)) {
            append(if (read) "✓✓" else "✓")
        }
        // Acknowledgement is appended after the ticks and is never shown alone.
        if (ackedAt != null) append(" понятно")
    }
}
