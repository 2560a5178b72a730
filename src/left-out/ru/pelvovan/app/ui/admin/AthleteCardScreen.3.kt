/*
 * Renders the admin's athlete card as one scrolling list: a full card for an existing athlete, or
 * a reduced card for a guest trial when only that is loaded. AthleteCardScreen reads the admin
 * state and works out the filtered months, the school-year hint and the debt flag. It then hands
 * everything to LazyListScope builders, which emit header, summary, action buttons, start-date
 * row, receipt hint, month rows, a subscription fallback and bottom buttons in that order. Dialog
 * flags and selected months are remembered MutableState holders created once here and passed down,
 * so deeper buttons can set them. Clicks mostly call AdminViewModel methods directly.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.CardGroup
import ru.pelvovan.app.data.remote.CardSubscription
import ru.pelvovan.app.data.remote.ClientMonth
import ru.pelvovan.app.data.remote.FamilyMember
import ru.pelvovan.app.data.remote.PendingRequest
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone
import java.util.Locale

@Composable
fun AthleteCardScreen(model: AdminViewModel, moneyFree: Boolean) {
    // rememberUpdatedState keeps a single State object and refreshes its value on every
    // recomposition. List items and lambdas that read adminState.value later therefore see the
    // current state, while s is only the snapshot taken for this composition.
    val adminState = rememberUpdatedState(currentAdminState(model))
    val s = adminState.value
    // These holders outlive recomposition through remember, and null means nothing is selected.
    // The screen only passes them on to renderCardButtons, which reads and sets them.
    val chargeMonth = remember { mutableStateOf<ClientMonth?>(null) }
    val editMonth = remember { mutableStateOf<ClientMonth?>(null) }
    val debtMonth = remember { mutableStateOf<ClientMonth?>(null) }
    val rejectOther = remember { mutableStateOf(false) }
    val coachMember = remember { mutableStateOf<FamilyMember?>(null) }

    // The top action buttons set these flags to true; nothing in this screen resets them.
    val groupDialogOpen = remember { mutableStateOf(false) }
    val questionnaireOpen = remember { mutableStateOf(false) }
    val messageOpen = remember { mutableStateOf(false) }
    val splitResultMonth = remember { mutableStateOf<ClientMonth?>(null) }
    val bookGroupId = remember { mutableStateOf<String?>(null) }
    val bookSeatMember = remember { mutableStateOf<FamilyMember?>(null) }
    val bookInfoMember = remember { mutableStateOf<FamilyMember?>(null) }

    // The athlete card is checked first, so the guest card shows only when no athlete card is
    // loaded; with neither present the screen renders nothing.
    val card = s.card
    val guestCard = s.guestCard
    if (card != null) {
        val group = card.currentGroup()
        val request = card.request
        val subscription = card.activeSubscription
        val q = s.search
        // The school year named in the missing-receipt hint, from the card's first-month facts
        // ("2025/26"). With moneyFree, or before the facts have loaded, it is empty.
        val schoolYear = if (moneyFree) "" else s.cardFirstMonth?.let { firstMonthSchoolYear(it) } ?: ""
        // The quick filter narrows the months: Debt keeps positive debt, Recheck keeps status
        // "dispute", and any other value keeps all. For example, debts 0, 500 and 0 under Debt
        // leave one month.
        val list = card.months.filter {
            when (q) {
                QuickFilter.Debt -> it.debt > 0
                QuickFilter.Recheck -> it.status == "dispute"
                else -> true
            }
        }
        val familyShort = card.athlete.contactName.firstWord()
        val familyExists = card.familyMembers.isNotEmpty()
        // This is computed from all months, not the filtered list, so the debt flag passed to the
        // summary does not change with the quick filter.
        val anyDebt = card.months.any { it.debt > 0 }

        // The extra 44dp bottom padding while a toast is shown keeps the last rows visible above
        // it; contentPadding adds scroll space after the final item.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(Neutral100)
                .padding(bottom = if (s.toast != null) 44.dp else 0.dp),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 26.dp),
        ) {
            athleteCardItems(
                missingMonths = list,
                card = card,
                subtitle = card.athlete.contactName,
                model = model,
                familyShort = familyShort,
                familyExists = familyExists,
                subscription = subscription,
                cardMode = s.cardMode,
                anyDebt = anyDebt,
                request = request,
                group = group,
                groupDialogOpen = groupDialogOpen,
                questionnaireOpen = questionnaireOpen,
                messageOpen = messageOpen,
                adminState = adminState,
                schoolYear = schoolYear,
                onMonthAction = { m -> m.key },
                familyMember = card.familyMembers.firstOrNull(),
                moneyFree = moneyFree,
                chargeMonth = chargeMonth,
                editMonth = editMonth,
                debtMonth = debtMonth,
                rejectOther = rejectOther,
                coachMember = coachMember,
                splitResultMonth = splitResultMonth,
                bookGroupId = bookGroupId,
                bookSeatMember = bookSeatMember,
                bookInfoMember = bookInfoMember,
            )
        }
    } else if (guestCard != null) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(Neutral100)
                .padding(bottom = if (s.toast != null) 44.dp else 0.dp),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 30.dp),
        ) {
            athleteCardGuestItems(guestCard, model)
        }
    }
}

/**
 * Builds the guest-trial list: header, subscription banner, group block, one row per month, visit
 * count, then three action buttons, all wired to methods of the view model passed as index.
 */
private fun LazyListScope.athleteCardGuestItems(guestCard: GuestTrialCard, index: AdminViewModel) {
    val cardFilter = guestCard.athlete.contactName.firstWord()
    val id = guestCard.id
    // The header item is keyed by the guest card id, so it keeps its identity when the card's data
    // changes.
    item(key = id, contentType = { "GuestTrial" }) {
        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 14.dp)) {
            GuestCardHeader(guestCard, index::onBack)
        }
    }
    item {
        GuestSubscriptionBanner(guestCard, index::onSellSubscription)
    }
    item {
        GuestGroupBlock(guestCard, index::onChangeGroup)
    }
    // Months are emitted by index and keyed by their month value. Compose rejects duplicate keys,
    // so month values must be unique within guestCard.months.
    items(guestCard.months.size, key = { i -> guestCard.months[i].month }, contentType = { null }) { i ->
        AdminMonthBox(
            month = guestCard.months[i],
            allMonths = guestCard.months,
            athlete = guestCard.athlete,
            cardText = if ("" == "past") i else i.toLong(),
            onDebtClick = { month -> index.onRecheckMonth(month) },
        )
    }
    // Shows the recorded visit count as a plain line of text under the month rows.
    item {
        Text(
            text = "Зафиксировано посещений: ${guestCard.visitCount}",
            color = Neutral700,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = PoolScreenPadding, vertical = 10.dp),
        )
    }
    // The first button has no weight and takes only its own width. The other two split the
    // remaining width equally through weight(1f) and fullWidth.
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = PoolScreenPadding)
                .padding(bottom = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PoolButton("Списать месяц →", index::onWriteOff, PoolButtonVariant.Danger)
            PoolButton("Подготовить спортивное", index::onPrepareSport, PoolButtonVariant.Outline, modifier = Modifier.weight(1f), fullWidth = true)
            PoolButton("Прописать договор", index::onPrepareContract, PoolButtonVariant.Primary, modifier = Modifier.weight(1f), fullWidth = true)
        }
    }
}

/**
 * Emits the athlete card rows in fixed order. The MutableState parameters are the holders owned by
 * AthleteCardScreen, so writes here reach that composable's state.
 */
private fun LazyListScope.athleteCardItems(
    missingMonths: List<ClientMonth>,
    card: AthleteCard,
    subtitle: String,
    model: AdminViewModel,
    familyShort: String,
    familyExists: Boolean,
    subscription: SoldSubscription?,
    cardMode: String,
    anyDebt: Boolean,
    request: PendingRequest?,
    group: CardGroup?,
    groupDialogOpen: MutableState<Boolean>,
    questionnaireOpen: MutableState<Boolean>,
    messageOpen: MutableState<Boolean>,
    adminState: State<AdminState>,
    schoolYear: String,
    onMonthAction: (ClientMonth) -> Any,
    familyMember: FamilyMember?,
    moneyFree: Boolean,
    chargeMonth: MutableState<ClientMonth?>,
    editMonth: MutableState<ClientMonth?>,
    debtMonth: MutableState<ClientMonth?>,
    rejectOther: MutableState<Boolean>,
    coachMember: MutableState<FamilyMember?>,
    splitResultMonth: MutableState<ClientMonth?>,
    bookGroupId: MutableState<String?>,
    bookSeatMember: MutableState<FamilyMember?>,
    bookInfoMember: MutableState<FamilyMember?>
) {
    item {
        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
            // A blank contact name becomes null through ifBlank, so the header gets no subtitle
            // instead of an empty line; the title may wrap to two lines.
            ScreenHeader(
                title = card.athlete.name,
                subtitle = subtitle.ifBlank { null },
                onBack = model::onBack,
                maxLines = 2,
            )
        }
    }
    item {
        renderCardSummary(card, familyShort, familyExists, subscription, cardMode, anyDebt, model, request, group)
    }
    item {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = PoolScreenPadding, top = 14.dp, end = PoolScreenPadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PoolButton(
                text = "Продать абонемент",
                onClick = model::onSellSubscription,
            )
            // The label depends on whether the athlete already has groups: "В группу" when there
            // are none, "Перевести в группу" otherwise. Both open the same group dialog.
            PoolButton(
                text = if (card.groups.isEmpty()) "В группу" else "Перевести в группу",
                onClick = { groupDialogOpen.value = true },
                variant = PoolButtonVariant.Secondary,
            )
            PoolButton(
                text = "Анкета",
                onClick = { questionnaireOpen.value = true },
                variant = PoolButtonVariant.Secondary,
            )
            PoolButton(
                text = "Написать",
                onClick = { messageOpen.value = true },
                variant = PoolButtonVariant.Secondary,
            )
            // The call button appears only when a contact phone exists. Non-digits are stripped
            // and "+" is prefixed, so "(12) 34-56" opens "tel:+123456".
            card.athlete.contactPhone?.let { phone ->
                SquareIconButton(
                    resource = Res.drawable.ic_phone,
                    label = "Позвонить",
                    onClick = { openUrl("tel:+" + phone.filter { it.isDigit() }) },
                )
            }
        }
    }
    // The start-date row appears only when the state holds start-date facts and the card has at
    // least one group.
    adminState.value.cardStartDate
        ?.takeIf { card.groups.isNotEmpty() }
        ?.let { facts ->
            item {
                Row(
                    modifier = Modifier.padding(start = PoolScreenPadding, top = 14.dp, end = PoolScreenPadding),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Начало занятий: " + if (facts.date != null) {
                            // In month-only mode, the month title is shown with its first letter
                            // uppercased under Locale.ROOT. Otherwise formatDate's output is
                            // followed by the first four characters of the date string.
                            if (facts.monthOnly) {
                                monthTitle(facts.date).replaceFirstChar { it.uppercase(Locale.ROOT) }
                                    ?: "не указано"
                            } else {
                                formatDate(facts.date) + " " + facts.date.take(4)
                            }
                        } else {
                            "не указано"
                        },
                        modifier = Modifier.weight(1f),
                        color = Ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp,
                    )
                    Spacer(Modifier.width(8.dp))
                    // "Изменить" is disabled while a start-date save is busy or a start-date
                    // question (startDateAsk) is still pending, which blocks a second edit from
                    // starting.
                    PoolButton(
                        text = "Изменить",
                        onClick = model::onEditStartDate,
                        variant = PoolButtonVariant.Secondary,
                        enabled = !adminState.value.startDateBusy && adminState.value.startDateAsk == null,
                        visible = true,
                    )
                }
            }
        }
    // The hint appears whenever the months list passed in is non-empty; monthWords turns that list
    // into the month phrase, and schoolYear fills the year slot.
    if (missingMonths.isNotEmpty()) {
        item {
            Column(modifier = Modifier.padding(start = PoolScreenPadding, top = 14.dp, end = PoolScreenPadding)) {
                Text(
                    text = "Нет квитанции за ${monthWords(missingMonths)}. Если ребёнок тогда уже ходил — выставьте: месяцы учебного года $schoolYear, с 1 сентября.",
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(8.dp))
                // This button stays enabled only while no first-month action is held in state
                // (firstMonth is null).
                PoolButton(
                    text = "Ходил раньше — выставить квитанцию",
                    onClick = model::onFirstMonthClick,
                    variant = PoolButtonVariant.Secondary,
                    enabled = adminState.value.firstMonth == null,
                    maxLines = 2,
                )
            }
        }
    }
    // Month rows cover every month of the card regardless of the quick filter. Each is keyed by
    // its month value, which must therefore be unique.
    items(
        items = card.months,
        key = { it.month },
        contentType = { null },
    ) { month ->
        renderMonthItem(month, card, onMonthAction)
    }
    // When the card has no months but has subscriptions, a hint and one row per subscription
    // (keyed by subscription id) take the place of the month list.
    if (card.months.isEmpty() && card.subscriptions.isNotEmpty()) {
        item {
            emptyMonthsHint()
        }
        items(
            items = card.subscriptions,
            key = CardSubscription::id,
            contentType = { null },
        ) { cardSubscription ->
            renderSubscriptionItem(cardSubscription)
        }
    }
    item {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = PoolScreenPadding, end = 10.dp, top = 22.dp, bottom = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // All bottom-row buttons come from renderCardButtons, which receives every dialog
            // holder along with the first family member, or null when there is none.
            renderCardButtons(familyMember, card, model, moneyFree, chargeMonth, editMonth, debtMonth, rejectOther, adminState, coachMember, splitResultMonth, bookGroupId, bookSeatMember, bookInfoMember)
        }
    }
}

/**
 * Draws a fixed BTN-square pressable tile with an ICON-sized icon above a small caption. The label
 * serves as both the caption and the icon's content description, so screen readers announce it.
 */
@Composable
private fun SquareIconButton(
    resource: DrawableResource,
    label: String,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    PoolPressable(
        onClick = onClick,
        shape = shape,
        contentPadding = PaddingValues(8.dp),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
            modifier = Modifier.size(BTN, BTN),
        ) {
            Icon(
                painter = painterResource(resource),
                contentDescription = label,
                tint = Ink,
                modifier = Modifier.size(ICON)
            )
            Text(
                text = label,
                color = Neutral700,
                fontSize = 10.5.sp,
                lineHeight = 10.5.sp,
                modifier = Modifier.padding(top = 3.dp)
            )
        }
    }
}
