package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Guardian
import ru.pelvovan.app.data.remote.GuardianAccessRequest
import ru.pelvovan.app.data.remote.GuardianInvite
import ru.pelvovan.app.data.remote.GuardianInviteCreated
import ru.pelvovan.app.data.remote.GuardiansResponse

// Guardians block for one athlete: the access notice, pending access requests,
// linked guardians, pending invites and the invite button.
@Composable
fun GuardiansSection(
    athlete: Athlete,
    guardians: GuardiansResponse,
    links: Map<String, GuardianInviteCreated>,
    busy: Boolean,
    onInvite: () -> Unit,
    onRemove: (Guardian) -> Unit,
    onCancel: (GuardianInvite) -> Unit,
    onReinvite: (GuardianInvite) -> Unit,
    onShare: (GuardianInviteCreated) -> Unit,
    onCopy: (GuardianInviteCreated) -> Unit,
    onApproveRequest: (GuardianAccessRequest) -> Unit = {},
    onDeclineRequest: (GuardianAccessRequest) -> Unit = {},
    title: String = "Второй родитель",
) {
    // The response may carry guardians, invites and requests for other athletes, so each list
    // keeps only this athlete's entries.
    val guardianList = guardians.guardians.filter { it.athleteId == athlete.id }
    val inviteList = guardians.invites.filter { it.athleteId == athlete.id }
    val requestList = guardians.requests.filter { it.athleteId == athlete.id }
    Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
        SectionKicker(title)
        // The athlete's first name goes through nameAccusative because it is the object of
        // "видит".
        val s2 = "Второй родитель видит " +
            nameAccusative(athlete.firstName) +
            " так же, как вы: расписание, посещения, квитанции и оплату по QR, переписку с тренером, справки. Анкета, договор и документы — только у вас; уведомления о квитанциях и напоминания об оплате тоже приходят только вам."
        Text(
            text = s2,
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        // Display order is fixed: pending requests, then linked guardians, then invites, then the
        // invite button.
        for (request in requestList) {
            AccessRequestRow(
                request,
                busy,
                { onApproveRequest(request) },
                { onDeclineRequest(request) },
            )
        }
        for (guardian in guardianList) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    val formattedPhone = guardian.phone?.let { formatPhone(it) }
                    // The title falls back from a non-blank name to the formatted phone, then to
                    // an empty string when both are missing.
                    val displayName = guardian.name?.takeIf { it.isNotBlank() }
                        ?: formattedPhone
                        ?: ""
                    Text(
                        text = displayName,
                        color = Ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp,
                    )
                    // The phone goes in the subtitle only when a non-blank name took the title, so
                    // it never shows twice. listOfNotNull drops missing parts, so a guardian with
                    // a name, a phone and createdAt gets "phone · видит с date", and one with
                    // neither phone-under-name nor createdAt gets an empty line.
                    val subtitle = listOfNotNull(
                        if (guardian.name.isNullOrBlank()) null else formattedPhone,
                        guardian.createdAt?.let { "видит с " + formatDate(it) },
                    ).joinToString(" · ")
                    Text(
                        text = subtitle,
                        color = Neutral700,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                    )
                }
                Spacer(Modifier.width(10.dp))
                PoolButton("Убрать", { onRemove(guardian) }, PoolButtonVariant.Ghost, true, !busy, true)
            }
        }
        for (invite in inviteList) {
            // links is keyed by invite id, and created is null for invites that have no entry
            // there.
            val created = links[invite.id]
            InviteRow(
                invite,
                created,
                busy,
                { onCancel(invite) },
                { onReinvite(invite) },
                onShare,
                onCopy,
            )
        }
        Spacer(Modifier.height(12.dp))
        PoolButton("Пригласить второго родителя", onInvite, PoolButtonVariant.Secondary, false, !busy, true)
    }
}
