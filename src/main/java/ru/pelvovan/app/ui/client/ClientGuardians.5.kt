package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.GuardianAsked
import ru.pelvovan.app.data.remote.GuardianInvite
import ru.pelvovan.app.data.remote.GuardianInviteCreated

/**
 * Row for an access request whose answer window has passed, with a renew button disabled while
 * busy.
 */
@Composable
private fun ExpiredAskRow(
    one: GuardianAsked,
    busy: Boolean,
    onRenew: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Null or blank text falls back to the fixed expiry message.
        Text(
            one.text?.takeIf { it.isNotBlank() }
                ?: "Запрос доступа устарел: основной родитель не ответил за две недели.",
            fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, color = Ink,
        )
        val meta = listOfNotNull(
            one.createdAt?.let { "отправлен ${formatDate(it)}" },
            one.expiresAt?.let { "срок ответа вышел ${formatDate(it)}" },
        ).joinToString(" · ")
        // Both dates can be null, which leaves the joined text empty; the short fallback keeps the
        // note from rendering blank.
        NoteText(meta.ifBlank { "срок ответа вышел" }, Magenta700)
        PoolButton(
            "Попросить снова",
            onRenew,
            variant = PoolButtonVariant.Secondary,
            enabled = !busy,
            compact = true,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * Row for a guardian invite that is still waiting for an answer.
 */
@Composable
private fun InviteRow(
    invite: GuardianInvite,
    link: GuardianInviteCreated?,
    busy: Boolean,
    onCancel: () -> Unit,
    onReinvite: () -> Unit,
    onShare: (GuardianInviteCreated) -> Unit,
    onCopy: (GuardianInviteCreated) -> Unit,
) {
    // The phone is the title when there is no name, otherwise it goes into the status note.
    val phone = invite.phone?.let(::formatPhone)
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With neither a name nor a phone, the title is an empty string.
        Text(invite.name?.takeIf { it.isNotBlank() } ?: phone.orEmpty(),
            fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, color = Ink)
        // The phone joins the note only when the name took the title, so it is never shown twice.
        NoteText(
            listOfNotNull(
                "приглашение ждёт ответа",
                if (invite.name.isNullOrBlank()) null else phone,
                invite.expiresAt?.let { "ссылка действует до ${formatDate(it)}" },
            ).joinToString(" · "),
            Cyan700,
        )
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // With a link, the row offers share and copy, and these are not tied to busy. Without
            // one, it offers re-invite instead. Re-invite and cancel are disabled while busy.
            if (link != null) {
                PoolButton("Поделиться", { onShare(link) }, variant = PoolButtonVariant.Secondary,
                    compact = true)
                PoolButton("Скопировать ссылку", { onCopy(link) }, variant = PoolButtonVariant.Ghost,
                    compact = true)
            } else {
                PoolButton("Пригласить заново", onReinvite,
                    variant = PoolButtonVariant.Secondary, enabled = !busy, compact = true)
            }
            PoolButton("Отменить", onCancel, variant = PoolButtonVariant.Ghost,
                hairline = true, enabled = !busy, compact = true)
        }
    }
}
