package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral300
import ru.pelvovan.app.core.design.Neutral50
import ru.pelvovan.app.core.design.Neutral500
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.CardAthlete
import ru.pelvovan.app.data.remote.ClientMonth
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone

// Содержимое списка архивной карты: шапка, плашка «В архиве», действия, связи и месяцы.
private fun LazyListScope.archivedCardContent(
    card: AthleteCard,
    athlete: CardAthlete,
    subtitle: String,
    back: () -> Unit,
    accountClosed: Boolean,
    onActivate: () -> Unit,
    onAnketa: () -> Unit,
    onEditMonth: (ClientMonth) -> Unit,
) {
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(athlete.name, subtitle, back, maxLines = 2)
        }
    }
    item {
        // The first padding acts as an outer margin outside the grey fill, and the second insets
        // the text inside it.
        Column(
            Modifier
                .padding(horizontal = PoolScreenPadding)
                .fillMaxWidth()
                .background(Neutral200)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // With no archivedAt, the label is just "В архиве" with no date.
            Text(
                "В архиве" + athlete.archivedAt?.let { " с ${archivedOn(it)}" }.orEmpty(),
                color = Ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Text(
                "В списке клиентов и у родителя в приложении ребёнка нет; посещения, оплаты, справки и анкета сохранены. Анкету править и записывать в группу — после «Вернуть».",
                modifier = Modifier.padding(top = 2.dp),
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            if (accountClosed) {
                Text(
                    "Учётка родителя закрыта — её номер передан другой учётке. Вернуть сюда нельзя: запишите ребёнка заново на нужную учётку.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Magenta700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
    item {
        FlowRow(
            Modifier.fillMaxWidth().padding(start = PoolScreenPadding, top = 14.dp, end = PoolScreenPadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // "Вернуть" is hidden for a closed account, matching the warning above that the child
            // cannot be returned there.
            if (!accountClosed) PoolButton("Вернуть", onActivate)
            PoolButton("Анкета", onAnketa, variant = PoolButtonVariant.Secondary)
            // The plus is always prepended to the digits, so the stored number must already
            // include its country code.
            if (athlete.contactPhone != null) {
                // Звонок по номеру родителя: в ссылку идут только цифры.
                val callChild = remember(athlete.contactPhone) {
                    { openUrl("tel:+" + athlete.contactPhone.filter(Char::isDigit)) }
                }
                SquareIconButton(Res.drawable.ic_phone, "Позвонить", callChild)
            }
        }
    }
    item {
        Spacer(Modifier.height(8.dp))
        // A blank group name is treated like a missing one.
        LabeledRow(
            "Была группа",
            athlete.archivedGroupName?.takeIf(String::isNotBlank) ?: "без группы",
        )
        LabeledRow(
            "Родитель",
            athlete.contactName?.takeIf(String::isNotBlank) ?: "не указан",
            value2 = when {
                // A closed account takes priority over the phone, so a stored number is hidden
                // once the account is closed.
                accountClosed -> "учётная запись закрыта"
                athlete.contactPhone != null -> formatPhone(athlete.contactPhone)
                else -> null
            },
        )
        // The family row appears only when familyNote returns a value.
        familyNote(card.family)?.let { LabeledRow("Семья", it) }
    }
    // Months are keyed by their month value, so card.months must not repeat a month. The lazy list
    // rejects duplicate keys. Only the month equal to card.expandedMonth starts expanded.
    items(card.months, key = { it.month }) { item ->
        MonthAccordion(
            item = item, talents = card.talents, openDebt = card.debtos[item.month],
            onComplete = onEditMonth, initialOpen = item.month == card.expandedMonth,
            readOnly = true,
        )
    }
    item {
        Column(
            Modifier
                .padding(start = PoolScreenPadding, top = 16.dp, end = PoolScreenPadding, bottom = 0.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Neutral50)
                .border(1.dp, Neutral300, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Справки, оплаты, подписка",
                color = Neutral700,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Text(
                "Дорабатывается отдельно от этого ожога",
                color = Neutral500,
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
