package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.CertChip
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AbsenceFlag
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_chat_circle
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.ui.common.BirthdayMark

@Composable
/** Номер, ФИО — жирно, сразу рядом справа ДР, ниже — «2023 г. р.». Чипы
 *  (справка / оплата) — под этой парой, ниже. */
private fun MemberRow(
    number: Int,
    member: GroupMember,
    onPhone: (() -> Unit)? = null,
    onReset: (() -> Unit)? = null,
    onMove: (() -> Unit)? = null,
    onWrite: (() -> Unit)? = null,
    absence: AbsenceFlag? = null,
    onAbsence: (() -> Unit)? = null,
    payMonth: String? = null,
    reminding: Boolean = false,
    remindedToday: (String) -> Boolean = { false },
    onRemind: () -> Unit = {},
) {
    Row(verticalAlignment = Alignment.Top) {
        // The fixed width keeps names aligned from row to row whatever the number of digits.
        Text(
            "$number.",
            modifier = Modifier.width(26.dp),
            fontSize = 13.sp,
            color = Neutral700,
            lineHeight = 18.sp
        )
        Column(modifier = Modifier.weight(1f)) {
            // Строка 1: имя | 🎂
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the name take the remaining width, pushing BirthdayMark to the
                // row's end.
                Text(
                    member.fullName, modifier = Modifier.weight(1f),
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.SemiBold, color = Ink, lineHeight = 20.sp
                )
                if (member.birthday) BirthdayMark()
            }
            // Строка 2: 2023 г. р.
            member.birthYear?.let { y ->
                Text(
                    "$y г. р.", fontSize = 13.sp,
                    color = Neutral700, lineHeight = 17.sp
                )
            }
            // This spacer is always added, even when there is no birth year line.
            Spacer(Modifier.height(6.dp))
            // Статусы — под этими двумя строками. FlowRow кладёт чипы в одну строку, пока есть
            // место, и переносит остальные.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                CertChip(
                    member.certValidTo,
                    today(),
                    certRequired = member.certRequired,
                    cleared = member.cleared,
                    healthStatus = member.healthStatus
                )
                PayTag(member.payStatus, payMonth)
            }
            if (absence != null) AbsenceMark(absence, onAbsence, Modifier.padding(top = 6.dp))
            // «Напомнить родителю» — только когда задан месяц оплаты и есть что напомнить:
            // неоплата или справка.
            val paymentDue = member.payStatus == "unpaid"
            val certDue = certToRemind(
                member.certValidTo,
                member.certRequired,
                member.cleared,
                member.healthStatus,
            )
            if (payMonth != null && (paymentDue || certDue)) {
                // The button is disabled while reminding is true, so a send in progress cannot be
                // started again.
                PoolButton(
                    "Напомнить родителю",
                    onClick = onRemind,
                    variant = PoolButtonVariant.Ghost,
                    enabled = !reminding,
                    small = true,
                    icon = Res.drawable.ic_megaphone,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // О чём родителю уже напомнили сегодня.
                val sent = buildList {
                    // Only reasons that are still due are checked, so a reminder about something
                    // already settled is not reported.
                    if (paymentDue && remindedToday("payment")) add("об оплате")
                    if (certDue && remindedToday("cert")) add("о справке")
                }
                // With both reasons sent the line reads "Сегодня напомнили об оплате и о справке";
                // with none it is hidden.
                if (sent.isNotEmpty()) {
                    Text(
                        "Сегодня напомнили ${sent.joinToString(" и ")}",
                        fontSize = 12.5.sp, color = Neutral700, lineHeight = 16.sp,
                    )
                }
            }
            // Контакт родителя одной строкой: имя · телефон.
            val pName = member.contactName?.takeIf { it.isNotBlank() }
            val pPhone = member.contactPhone?.takeIf { it.isNotBlank() }
            val pPhonePretty = pPhone?.let { formatPhone(it) }
            // Null and blank parts are dropped before joining, so no dangling separator appears.
            // Name and phone give "name · phone"; a phone alone gives just the phone.
            val contactStr = listOfNotNull(pName, pPhonePretty).joinToString(" · ")
            // An empty string means neither contact field is set; the spacer is skipped with it.
            if (contactStr.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    contactStr, fontSize = 13.sp,
                    color = Neutral700, lineHeight = 17.sp
                )
            }
            // The call button uses the raw number, while the contact line shows the formatted one.
            // The button row is skipped entirely when there is neither a phone nor a write
            // callback, so no empty padding remains.
            if (pPhone != null || onWrite != null) {
                FlowRow(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (pPhone != null) {
                        // В ссылку tel: идут только цифры номера.
                        val call = remember(pPhone) {
                            { openUrl("tel:+" + pPhone.filter { it.isDigit() }) }
                        }
                        // The click lambda is remembered per raw phone, so recompositions reuse it
                        // until the number changes. A "+" is always put in front of the digits:
                        // "+7 (900) 123-45-67" becomes "tel:+79001234567".
                        PoolButton(
                            "Позвонить",
                            onClick = call,
                            variant = PoolButtonVariant.Ghost,
                            small = true,
                            icon = Res.drawable.ic_phone,
                        )
                    }
                    onWrite?.let {
                        PoolButton(
                            "Написать",
                            onClick = it,
                            variant = PoolButtonVariant.Ghost,
                            small = true,
                            icon = Res.drawable.ic_chat_circle,
                        )
                    }
                }
            }
            // «Не ходит?» — только пока отметки об отсутствии нет.
            val askAbsence = if (onAbsence != null && absence == null) onAbsence else null
            // The management row is only composed when at least one action exists, so a member
            // with no callbacks gets no stray top padding.
            if (onPhone != null || onReset != null || onMove != null || askAbsence != null) {
                // Управление учеником: перевод, смена номера, сброс пароля, «Не ходит?».
                FlowRow(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    onMove?.let {
                        PoolButton(
                            "Перевести",
                            onClick = it,
                            variant = PoolButtonVariant.Secondary,
                            small = true,
                        )
                    }
                    onPhone?.let {
                        PoolButton(
                            "Сменить номер",
                            onClick = it,
                            variant = PoolButtonVariant.Secondary,
                            small = true,
                        )
                    }
                    onReset?.let {
                        PoolButton(
                            "Сбросить пароль",
                            onClick = it,
                            variant = PoolButtonVariant.Secondary,
                            small = true,
                        )
                    }
                    if (askAbsence != null) {
                        PoolButton(
                            "Не ходит?",
                            onClick = askAbsence,
                            variant = PoolButtonVariant.Ghost,
                            small = true,
                        )
                    }
                }
            }
        }
    }
}
