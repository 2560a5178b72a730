/*
 * Turns the raw status strings and user fields of a SupportThread into display text: a Russian
 * status word, a row tone, a headline and a persona line. Guest threads are recognised by a "g:"
 * prefix on userId, which both the guest check and the headline rely on, and a private composable
 * renders a Telegram tag for them.
 */
package ru.pelvovan.app.ui.support

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.UnreadTag
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.unreadRail
import ru.pelvovan.app.data.remote.SupportThread

/**
 * Null or unrecognised statuses return null, so callers can leave the label out.
 */
fun supportStatusWord(status: String?): String? = when (status) {
    "open" -> "новое"
    "pending" -> "ждёт ответа"
    "resolved" -> "решено"
    "closed" -> "закрыто"
    else -> null
}

/**
 * "closed" and unknown values both fall to Neutral.
 */
fun supportStatusTone(status: String?): RowStatus = when (status) {
    "open" -> RowStatus.Error
    "pending" -> RowStatus.Caution
    "resolved" -> RowStatus.Ok
    else -> RowStatus.Neutral
}

/**
 * A null userId counts as not a guest.
 */
fun SupportThread.isGuest(): Boolean = userId?.startsWith("g:") == true

/**
 * Falls back from name to email to the guest id with its two-character prefix dropped, so "g:42"
 * gives "гость 42".
 */
fun SupportThread.headline(): String =
    userName?.takeIf { it.isNotBlank() }
        ?: userEmail?.takeIf { it.isNotBlank() }
        ?: if (isGuest()) "гость ${userId?.drop(2)}" else "(без имени)"

/**
 * The persona line: email · tier · org · guest-telegram, joined with
 * middle dots.
 */
fun SupportThread.whoLine(): String = listOfNotNull(
    userEmail?.takeIf { it.isNotBlank() && it != userName },
    userTier,
    org,
    guestTelegram?.takeIf { it.isNotBlank() },
).joinToString(" · ")

/** ✈ Telegram tag for guest-origin threads. */
@Composable
private fun SiteTag(modifier: Modifier = Modifier) {
    // Info is a tone that supportStatusTone never returns.
    Tag(text = "✈ Telegram", tone = RowStatus.Info, modifier = modifier)
}
