package ru.pelvovan.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.PoolCornerTiny
import ru.pelvovan.app.openUrl

// This file holds part of the support screens: the site-tag label and the guest
// contact banner with its copy and call buttons.
private val SiteWarn = Color(0xFFB4592A)
private val SiteWarn100 = Color(0xFFFBEADF)
private val SiteWarn800 = Color(0xFF7A3510)

@Composable
private fun SiteTag(modifier: Modifier = Modifier) {
    Text(
        "С САЙТА",
        modifier = modifier
            .clip(RoundedCornerShape(PoolCornerTiny))
            .background(SiteWarn)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 14.sp,
        letterSpacing = 0.5.sp,
        maxLines = 1,
    )
}

// Guest from the site: a reply in this chat won't reach them, so the banner offers
// to call, mail or copy whatever contact they left.
@Composable
private fun GuestBanner(phone: String, contact: String?, compact: Boolean, onCopy: (String, Boolean) -> Unit) {
    val shape = RoundedCornerShape(PoolCornerSmall)
    // Null when the raw phone is blank or formatPhone gives a blank result, so no call button is
    // shown for an empty number.
    val shownPhone = formatPhone(phone).takeIf { phone.isNotBlank() && it.isNotBlank() }
    // The email is looked up only when there is no phone, so a phone always takes precedence over
    // an email.
    val email = if (shownPhone == null) guestEmail(contact) else null
    // The raw contact is a last resort, used only when neither a phone nor an email was found. It
    // is trimmed, so whitespace alone counts as no contact.
    val info = contact?.trim()?.takeIf { shownPhone == null && email == null && it.isNotBlank() }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(shape)
            .background(SiteWarn100)
            .border(2.dp, SiteWarn, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text("Гость с сайта — ответ здесь он не получит", color = SiteWarn800, style = MaterialTheme.typography.titleSmall)
        // The compact banner shows only the warning title, with no contact line and no buttons.
        if (!compact) {
            // The phone has no separate line because it already appears in the call button label.
            val contactLine = email ?: info
            if (contactLine != null) {
                Text(contactLine, color = Ink, fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
            }
            FlowRow(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (shownPhone != null) {
                    // Dials the raw digits rather than the formatted text. For example, "+7 912
                    // 345-67-89" becomes "tel:+79123456789".
                    PoolButton("Позвонить $shownPhone", onClick = { openUrl("tel:+" + phone.filter(Char::isDigit)) }, compact = true)
                    PoolButton("Скопировать номер", onClick = { onCopy(shownPhone, false) }, variant = PoolButtonVariant.Secondary, compact = true)
                } else if (email != null) {
                    PoolButton("Написать на почту", onClick = { openUrl("mailto:$email") }, compact = true)
                    // The flag passed to onCopy is true only for the email.
                    PoolButton("Скопировать почту", onClick = { onCopy(email, true) }, variant = PoolButtonVariant.Secondary, compact = true)
                } else if (info != null) {
                    PoolButton("Скопировать контакт", onClick = { onCopy(info, false) }, variant = PoolButtonVariant.Secondary, compact = true)
                }
            }
        }
    }
}
