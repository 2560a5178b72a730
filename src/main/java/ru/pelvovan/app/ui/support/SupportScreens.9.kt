package ru.pelvovan.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.ownMessageTicks
import ru.pelvovan.app.core.design.PoolCorner
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Surface
import ru.pelvovan.app.data.remote.ChatMessage

/**
 * This light amber is the background of a guest-note bubble only.
 */
private val SiteWarn100 = Color(0xFFFBEADF)

/**
 * This dark amber is used only for the note flag's text, which overrides the meta line's
 * neutral700.
 */
private val SiteWarn800 = Color(0xFF7A3510)

/** The chat bubble for one support message.
 *
 * [guestNote] marks a staff message that was NOT sent to the guest. It's drawn on the same side and
 * with the same content as a real reply, only with a light amber tint and a “not sent to the guest”
 * note in front of the author line. A client bubble (`fromStaff = false`) ignores this flag. */
@Composable
internal fun SupportStaffBubble(message: ChatMessage, family: String, guestNote: Boolean = false, onOpenFile: (String) -> Unit) {
    val ts = formatDayTime(message.createdAt)
    // The note flag only applies to staff messages.
    val showGuestNote = message.fromStaff && guestNote
    Column(
        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding),
        horizontalAlignment = if (message.fromStaff) Alignment.End else Alignment.Start,
    ) {
        // The bubble is capped at 86% of the row's width, and wrapContentWidth lets a short
        // message shrink to its text and hug the aligned side. Without wrapContentWidth, every
        // bubble would stretch to the full 86%.
        Box(
            Modifier.fillMaxWidth(0.86f)
                .wrapContentWidth(if (message.fromStaff) Alignment.End else Alignment.Start)
                .clip(RoundedCornerShape(PoolCorner))
                .background(
                    when {
                        // A note gets an amber tint instead of the usual bubble color.
                        showGuestNote -> SiteWarn100
                        // A staff reply that is not a note gets the cyan bubble, and a client
                        // message gets the plain surface color.
                        message.fromStaff -> Cyan100
                        else -> Surface
                    },
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) { Text(message.body.ifBlank { "Снимок" }, color = Ink, fontSize = 15.sp, lineHeight = 21.sp) }
        // An attachment gets a button under the bubble that opens it.
        message.attachmentId?.let { id ->
            PoolButton("Открыть файл", { onOpenFile(id) }, PoolButtonVariant.Ghost, compact = true)
        }
        // Author · time (· read ticks) for a real reply. A note has no ticks; instead the line is
        // prefixed with an amber “note” flag. A client bubble has neither the flag nor the ticks.
        val author = if (message.fromStaff) message.author?.takeIf { it.isNotBlank() } ?: "Техподдержка" else family
        val meta = buildAnnotatedString {
            if (showGuestNote) {
                withStyle(SpanStyle(color = SiteWarn800, fontWeight = FontWeight.SemiBold)) {
                    append("Заметка · гостю не отправлялась")
                }
                append(" · ")
            }
            // Author and time are always joined by " · ". When the note flag is shown, it comes
            // before them with its own separator, so the line never starts with a separator.
            append(author + " · " + ts)
            // Delivery/read status glyph — on a real reply only (a note never went anywhere).
            if (message.fromStaff && !showGuestNote) append(ownMessageTicks(message.readAt, message.ackedAt))
        }
        Text(meta, color = Neutral700, fontSize = 11.5.sp, lineHeight = 15.sp, modifier = Modifier.padding(top = 3.dp))
    }
}

/** The action buttons of the support status block: the first status action is primary, the rest secondary. */
@Composable
private fun FlowRowScope.SupportStatusBlockContent(status: String, showTransfer: Boolean, onTransfer: () -> Unit, enabled: Boolean, onAction: (String) -> Unit) {
    // Each status action is an (id, label) pair. The id is passed to onAction and the label is
    // shown. Index 0 is always primary. If there are no actions, only the transfer button can
    // appear.
    supportStatusActions(status).forEachIndexed { i, (id, label) ->
        PoolButton(label, { onAction(id) }, if (i == 0) PoolButtonVariant.Primary else PoolButtonVariant.Secondary, enabled = enabled, compact = true)
    }
    // The transfer button is added after the status actions, so it always comes last in the row.
    if (showTransfer) {
        // Hands the ticket over to an administrator; not one of the status actions.
        PoolButton("Передать администратору", onTransfer, PoolButtonVariant.Ghost, enabled = enabled, compact = true)
    }
}
