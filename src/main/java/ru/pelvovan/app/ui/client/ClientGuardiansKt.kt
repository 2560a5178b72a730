package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.GuardianAccessRequest

// One guardian access request with its description and approve or decline buttons.
@Composable
private fun AccessRequestRow(
    request: GuardianAccessRequest,
    busy: Boolean,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        // A null or blank name falls back to a fixed label, so the name is never dropped from the
        // list and only the phone can be missing.
        val name = request.name?.takeIf { it.isNotBlank() } ?: "Второй родитель"
        // A non-blank request text replaces the whole composed line, and the ", просит доступ"
        // suffix is added only to the composed fallback. Example: name "Анна" with no phone gives
        // "Анна, просит доступ".
        Text(
            request.text?.takeIf { it.isNotBlank() }
                ?: listOfNotNull(name, request.phone?.let { formatPhone(it) }).joinToString(", ") + ", просит доступ",
            color = Ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
        // The status always starts with "ждёт вашего ответа". Each date part appears only when its
        // value is present, joined by " · ".
        NoteText(
            listOfNotNull(
                "ждёт вашего ответа",
                request.createdAt?.let { "с ${formatDate(it)}" },
                request.expiresAt?.let { "запрос действует до ${formatDate(it)}" },
            ).joinToString(" · "),
            color = Magenta700,
        )
        Text(
            "Дайте доступ, только если узнаёте этого человека: номер телефона бассейн не проверяет.",
            Modifier.padding(top = 2.dp),
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        FlowRow(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Both buttons are disabled together while busy.
            PoolButton("Дать доступ", onApprove, PoolButtonVariant.Secondary, enabled = !busy, grow = true)
            PoolButton("Не давать", onDecline, PoolButtonVariant.Ghost, true, enabled = !busy, grow = true)
        }
    }
}

/**
 * Ends with the same phone warning that each request row shows.
 */
fun guardianAccessWhat(athlete: Athlete): String =
    "Второй родитель будет видеть ${nameAccusative(athlete.firstName)} так же, как вы: " +
        "расписание, посещения, квитанции, переписку с тренером. Анкета и договор " +
        "останутся только у вас. Дайте доступ, только если узнаёте этого человека: " +
        "номер телефона бассейн не проверяет."
