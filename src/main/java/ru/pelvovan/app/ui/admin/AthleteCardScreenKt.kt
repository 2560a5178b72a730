package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.healthIssueText
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ClientMonth

/** Карточка ребёнка: сводка и диалоги действий над ним. */
@Composable
fun AthleteCardScreen(viewModel: AdminViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Until the card arrives, only a header and a spinner are shown, and back closes the card so
    // the admin can leave a load that never finishes.
    if (state.cardLoading || state.card == null) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = PoolScreenPadding),
        ) {
            ScreenHeader(title = "Карточка", onBack = viewModel::closeCard)
            Loading()
        }
        return
    }
    // This is non-null here because the check above returns otherwise. The delegated `state` does
    // not allow a smart cast, so `!!` is used instead.
    val card = state.card!!
    val archived = card.athlete.archivedAt != null
    // Архивную карточку не продают — только смотрят.
    if (state.sellOpen && !archived) {
        SellSubscriptionScreen(viewModel, card)
        return
    }
    PoolBackHandler(onBack = viewModel::closeCard)

    // These dialog flags live only in this composition. The loading, sell and documents branches
    // return before or instead of them, so any open dialog is dropped and comes back closed.
    var editBlock by remember { mutableStateOf(false) }
    var archiveConfirm by remember { mutableStateOf(false) }
    var messageParent by remember { mutableStateOf(false) }
    var transferOpen by remember { mutableStateOf(false) }
    var clearHistoryConfirm by remember { mutableStateOf(false) }
    var revokeConfirm by remember { mutableStateOf(false) }
    var familyAsk by remember { mutableStateOf(false) }
    var detachFamilyAsk by remember { mutableStateOf(false) }
    var reassignParentAsk by remember { mutableStateOf(false) }
    var resetLoginAsk by remember { mutableStateOf(false) }
    var loginPhoneAsk by remember { mutableStateOf(false) }
    var unarchiveConfirm by remember { mutableStateOf(false) }
    var docsOpen by remember { mutableStateOf(false) }

    // The documents screen replaces the whole card. On close, `state` is read at call time, and
    // the card is reloaded only if the view model still shows this athlete, so a card opened
    // meanwhile is not overwritten.
    if (docsOpen) {
        AthleteDocumentsScreen(card.athlete.id, {
            docsOpen = false
            if (state.card?.athlete?.id == card.athlete.id) viewModel.openCard(card.athlete.id)
        })
        return
    }

    if (editBlock) {
        EditAthleteDialog(
            card.athlete.name,
            card.athlete.birthYear,
            { name, contactName, contactPhone, birthYear ->
                viewModel.saveAthleteBlock(card.athlete.id, name, contactName, contactPhone, birthYear)
                editBlock = false
            },
            { editBlock = false },
        )
    }
    if (archiveConfirm) {
        PoolDialog(
            "Убрать из бассейна",
            { archiveConfirm = false },
            {
                PoolButton("Отмена", { archiveConfirm = false }, PoolButtonVariant.Secondary)
                PoolButton("Убрать", {
                    archiveConfirm = false
                    viewModel.archiveAthlete(card.athlete.id)
                })
            },
        ) {
            Text(
                "${card.athlete.name} пропадёт из списков и из групп, будущие тренировки снимутся. Посещения, оплаты и справки останутся в истории — карточка уходит в архив, а не стирается.",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
    // Falls back to the child's own name when no contact name is stored. The phone suffix is
    // omitted when there is no contact phone.
    if (messageParent) {
        val contactName = card.athlete.contactName ?: card.athlete.name
        val phonePart = card.athlete.contactPhone?.let { ", " + formatPhone(it) } ?: ""
        // Sending does not clear `messageParent`, so the dialog stays open after a send and closes
        // only through its dismiss callback.
        MessageDialog(
            "Написать родителю",
            "Получит родитель: $contactName$phonePart.",
            { text -> viewModel.sendParentMessage(card.athlete.id, text) },
            { messageParent = false },
        )
    }
    // The current group is the first of `card.groups`, or null when there is none. This matches
    // the "Перевести"/"В группу" label on the button.
    if (transferOpen) {
        TransferDialog(
            card.athlete.name,
            card.groups.firstOrNull()?.id,
            card.athlete.birthYear,
            state.groups,
            { target ->
                transferOpen = false
                viewModel.transferToGroup(card.athlete.id, target.id)
            },
            { transferOpen = false },
        )
    }
    // This dialog is driven by view-model state, not a local flag. Confirming hands the same
    // conflict object back so the view model can repeat the enrolment.
    state.ageConflict?.let { conflict ->
        PoolDialog(
            "Не тот возраст",
            viewModel::dismissAgeConflict,
            {
                PoolButton("Отмена", viewModel::dismissAgeConflict, PoolButtonVariant.Secondary)
                PoolButton("Записать всё равно", { viewModel.confirmAgeConflict(conflict) })
            },
        ) {
            Text(conflict.message, color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                "Проверьте год рождения в карточке — или запишите вопреки возрасту: бассейн иногда так и делает.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
    if (clearHistoryConfirm) {
        PoolDialog(
            "Очистить историю",
            { clearHistoryConfirm = false },
            {
                PoolButton("Отмена", { clearHistoryConfirm = false }, PoolButtonVariant.Secondary)
                PoolButton("Очистить", {
                    clearHistoryConfirm = false
                    viewModel.clearHistory(card.athlete.id)
                })
            },
        ) {
            Text(
                "У ${card.athlete.name} уйдут посещения прошедших тренировок, абонементы с платежами и квитанциями, справки, восстановления и награды.",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Ребёнок останется в группе, расписание и будущие тренировки не изменятся. Вернуть удалённое будет нельзя.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
    if (revokeConfirm) {
        PoolDialog(
            "Снять допуск",
            { revokeConfirm = false },
            {
                PoolButton("Отмена", { revokeConfirm = false }, PoolButtonVariant.Secondary)
                PoolButton("Снять допуск", {
                    revokeConfirm = false
                    viewModel.revokeClearance(card.athlete.id)
                })
            },
        ) {
            // Only an explicit `certRequired == false` picks the health-certificate wording. Both
            // null and true mean the enterobiasis certificate.
            Text(
                if (card.athlete.certRequired == false) {
                    card.athlete.name + " не пустят в воду, пока администратор не примет новую справку о здоровье. Сама справка и её снимок остаются в истории."
                } else {
                    card.athlete.name + " не пустят в воду, пока не принесёт новую справку на энтеробиоз. Сама справка и её снимок остаются в истории."
                },
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }

    val parent = card.parent
    // The title falls back to the child's contact name, then to an empty string, so the dialog
    // texts below can always interpolate it.
    val parentTitle = parent?.let { memberTitle(it) } ?: card.athlete.contactName ?: ""
    // Each parent action also checks `parent != null`. A flag left true after the parent
    // disappears then renders nothing, and `parent.id` stays reachable.
    if (familyAsk && parent != null) {
        ClientPickDialog(
            "Одна семья с…",
            "Родитель: $parentTitle. Цена «за второго» посчитается по детям обеих учётных записей. Детей друг друга родители не увидят.",
            "Связать",
            parent.id,
            viewModel::findClients,
            { client ->
                familyAsk = false
                viewModel.linkFamily(card.athlete.id, parent.id, client.id)
            },
            { familyAsk = false },
        )
    }
    if (detachFamilyAsk && parent != null) {
        PoolDialog(
            "Разъединить семью",
            { detachFamilyAsk = false },
            {
                PoolButton("Отмена", { detachFamilyAsk = false }, PoolButtonVariant.Secondary)
                PoolButton("Разъединить", {
                    detachFamilyAsk = false
                    viewModel.detachFamilyMember(card.athlete.id, parent.id)
                })
            },
        ) {
            Text(
                "${card.athlete.name} и $parentTitle перестанут быть одной семьёй.",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
    if (reassignParentAsk && parent != null) {
        ClientPickDialog(
            "Перенести к другому родителю",
            card.athlete.name + " уйдёт от родителя " + parentTitle + " вместе с записями, абонементами, справками и квитанциями. Прежний родитель ребёнка больше не увидит.",
            "Перенести",
            parent.id,
            viewModel::findClients,
            { client ->
                reassignParentAsk = false
                viewModel.reassignParent(card.athlete.id, client.id)
            },
            { reassignParentAsk = false },
        )
    }
    if (resetLoginAsk && parent != null) {
        PoolDialog(
            "Сбросить пароль: $parentTitle",
            { resetLoginAsk = false },
            {
                PoolButton("Отмена", { resetLoginAsk = false }, PoolButtonVariant.Secondary)
                PoolButton("Сбросить", {
                    resetLoginAsk = false
                    viewModel.resetParentPassword(parent.id)
                })
            },
        ) {
            Text(
                if (card.family.isEmpty()) {
                    "Кабинет и приложение открывает этим паролем $parentTitle."
                } else {
                    "Кабинет записан на одного взрослого: " + parentTitle + " — этот пароль и сбрасываем. У остальных взрослых семьи свои пароли, их это не тронет."
                },
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Человек выйдет из кабинета и из приложения на всех устройствах, а старый пароль работать перестанет. Сразу после сброса появится временный пароль — продиктуйте его по телефону. Показан он будет один раз.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
    // The close lambda is passed to the view model as a completion callback, so the dialog stays
    // open until the view model calls it.
    if (loginPhoneAsk && parent != null) {
        LoginPhoneDialog(
            parentTitle,
            parent.phone,
            card.family.isNotEmpty(),
            state.changingLoginPhone,
            state.loginPhoneError,
            { phone ->
                viewModel.changeParentLoginPhone(parent.id, card.athlete.id, phone) { loginPhoneAsk = false }
            },
            {
                // The phone error is cleared on dismiss so it does not reappear the next time the
                // dialog opens.
                loginPhoneAsk = false
                viewModel.clearPhoneError()
            },
        )
    }
    // The name comes from the returned user, else from the child's contact name. The phone comes
    // from the returned user, else from the parent. Blank parts are dropped, so `who` can be
    // empty.
    state.tempPassword?.let { temp ->
        val who = listOfNotNull(
            temp.user?.name?.takeIf { it.isNotBlank() }
                ?: card.athlete.contactName?.takeIf { it.isNotBlank() },
            (temp.user?.phone ?: parent?.phone)?.takeIf { it.isNotBlank() }?.let { formatPhone(it) },
        ).joinToString(", ")
        TempPasswordDialog(who, temp.password, viewModel::closeTempPassword)
    }
    // A first-month request aimed at another athlete, or at a target other than a card, is not
    // shown on this screen.
    state.firstMonth
        ?.takeIf { (it.target as? FirstMonthTarget.Card)?.athleteId == card.athlete.id }
        ?.let { ask ->
            FirstMonthDialog(ask, viewModel::confirmFirstMonth, viewModel::closeFirstMonth)
        }
    state.startDateAsk
        ?.takeIf { it.athleteId == card.athlete.id }
        ?.let { facts ->
            StartDateDialog(
                facts,
                state.startDateBusy,
                state.startDateError,
                viewModel::saveStartDate,
                viewModel::closeStartDate,
            )
        }
    if (unarchiveConfirm) {
        PoolDialog(
            "Вернуть из архива",
            { unarchiveConfirm = false },
            {
                PoolButton("Отмена", { unarchiveConfirm = false }, PoolButtonVariant.Secondary)
                PoolButton("Вернуть", {
                    unarchiveConfirm = false
                    viewModel.unarchiveAthlete(card.athlete.id)
                })
            },
        ) {
            Text(
                card.athlete.name + " снова появится в списке клиентов и в кабинете родителя, но не в группе: записать надо отдельно, кнопкой «В группу».",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Родителю уйдёт уведомление.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }

    // Месяц, за который от родителя этого ребёнка уже пришла заявка на оплату.
    val paymentRequested: (ClientMonth) -> Boolean = { month ->
        state.requests.any { request ->
            request.kind == "payment" &&
                request.athleteId == card.athlete.id &&
                (request.payload?.period ?: request.createdAt ?: "").take(7) == month.month
        }
    }

    // All dialogs above are composed before this return, so the unarchive confirmation and the
    // temp-password dialog still appear over an archived card.
    if (archived) {
        ArchivedCard(
            card,
            viewModel::closeCard,
            { unarchiveConfirm = true },
            { docsOpen = true },
            paymentRequested,
        )
        return
    }

    // Only the first group is shown, and it also supplies the coach caption.
    val group = card.groups.firstOrNull()
    val pendingForHere = card.athlete.pendingRequest?.takeIf { it.waiting }
    // Null parts are dropped before joining with " · ". A real group takes priority over a waiting
    // request, and a waiting request takes priority over one returned to the parent.
    val headerMeta = listOfNotNull(
        kidNoText(card.athlete.accountNo),
        card.athlete.birthYear?.let { "$it г. р." },
        group?.name
            ?: pendingForHere?.let { "заявка: ${it.group}" }
            ?: card.athlete.pendingRequest?.takeIf { it.returned }?.let { "заявка на исправлении у родителя" },
        group?.let { coachCaption(it.coachShort, it.coachName) },
    ).joinToString(" · ")

    // Canceled subscriptions are ignored. The latest `validTo` among the rest decides the text,
    // and "none left" counts as expired.
    val subMaxValidTo = card.subscriptions
        .filter { it.status != "canceled" }
        .maxOfOrNull { it.validTo }
    val subExpired = subMaxValidTo == null || subMaxValidTo < today()
    val subText = when {
        subMaxValidTo == null -> "без абонемента"
        subMaxValidTo < today() -> "истёк ${formatDate(subMaxValidTo)}"
        else -> "до ${formatDate(subMaxValidTo)}"
    }
    // A sale notice that belongs to a different athlete is ignored.
    val sold = state.sold?.takeIf { it.athleteId == card.athlete.id }

    // Picks the approved enterobiasis certificate with the latest `validTo`. An undated
    // certificate ranks below any dated one.
    val ent = card.certificates
        .filter { it.kind == "enterobiasis" && it.status == "approved" }
        .maxByOrNull { it.validTo ?: "" }
    val entValidTo = ent?.validTo
    // A certificate without a `validTo` counts as valid indefinitely.
    val entOk = ent != null && (entValidTo == null || entValidTo >= today())
    val noCertNeeded = card.athlete.certRequired == false
    val cleared = card.athlete.cleared
    // Для детей без требования справки на энтеробиоз допуск ставится по справке о здоровье.
    val healthCert = noCertNeeded && cleared != null
    // When the server's `cleared` flag is present, it alone decides. Otherwise the child is
    // blocked only if a certificate is required and none is valid.
    val blocked = if (cleared != null) !cleared else !entOk && !noCertNeeded
    // This controls whether "Снять допуск" is offered. The same `cleared`-first precedence
    // applies.
    val effectiveClear = cleared ?: entOk
    // Order matters. The health-certificate cases are checked first. A valid enterobiasis
    // certificate with `cleared == false` still reads as "нет действующей справки", because the
    // server's revocation outranks the certificate.
    val certText = when {
        healthCert && cleared == true -> "справка о здоровье принята"
        healthCert -> healthIssueText(card.athlete.healthStatus)
        // Reached only when no certificate is required, `cleared` is null, and no valid
        // enterobiasis certificate exists.
        noCertNeeded && !entOk -> "не требуется (12+)"
        cleared == false && entOk -> "нет действующей справки"
        ent == null -> "справки нет"
        entValidTo == null -> "энтеробиоз в порядке"
        entValidTo < today() -> "справка истекла ${formatDate(entValidTo)}"
        else -> "энтеробиоз до ${formatDate(entValidTo)}"
    }

    // First-month facts are ignored while the child is in no group, which hides the gaps line.
    val firstMonthFacts = state.cardFirstMonth?.takeIf { card.groups.isNotEmpty() }
    val firstMonthGaps = firstMonthFacts?.let { firstMonthGaps(it) } ?: emptyList()
    // The empty fallback is never displayed, because the line is shown only when gaps exist.
    val schoolYear = firstMonthFacts?.let { firstMonthSchoolYear(it) } ?: ""

    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader(title = card.athlete.name, onBack = viewModel::closeCard)
                Text(headerMeta, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(8.dp))
                PoolButton("Изменить", { editBlock = true }, PoolButtonVariant.Secondary)
                PoolButton(if (group != null) "Перевести" else "В группу", { transferOpen = true }, PoolButtonVariant.Secondary)
                PoolButton("Написать родителю", { messageParent = true }, PoolButtonVariant.Secondary)
            }
        }
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                Text(subText, color = if (subExpired) Neutral700 else Ink, fontSize = 14.sp, lineHeight = 19.sp)
                if (sold != null) {
                    Text("абонемент продан", color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                }
                // Opening the sell flow sets view-model state. On the next composition the sell
                // screen replaces this one, and archived cards never reach it.
                PoolButton("Продать абонемент", { viewModel.openSell() })
            }
        }
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                Text(certText, color = if (blocked) Neutral700 else Ink, fontSize = 14.sp, lineHeight = 19.sp)
                if (effectiveClear) {
                    PoolButton("Снять допуск", { revokeConfirm = true }, PoolButtonVariant.Secondary)
                }
                PoolButton("Документы", { docsOpen = true }, PoolButtonVariant.Secondary)
            }
        }
        if (firstMonthGaps.isNotEmpty()) {
            item {
                Text(
                    "$schoolYear: ${firstMonthGaps.joinToString(", ")}",
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(horizontal = PoolScreenPadding),
                )
            }
        }
        if (parent != null) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    Text(formatPhone(parent.phone), color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
                    PoolButton("Одна семья с…", { familyAsk = true }, PoolButtonVariant.Secondary)
                    PoolButton("Разъединить семью", { detachFamilyAsk = true }, PoolButtonVariant.Secondary)
                    PoolButton("Перенести к другому родителю", { reassignParentAsk = true }, PoolButtonVariant.Secondary)
                    PoolButton("Сбросить пароль", { resetLoginAsk = true }, PoolButtonVariant.Secondary)
                    PoolButton("Телефон входа", { loginPhoneAsk = true }, PoolButtonVariant.Secondary)
                }
            }
        }
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                PoolButton("Очистить историю", { clearHistoryConfirm = true }, PoolButtonVariant.Secondary)
                PoolButton("Убрать из бассейна", { archiveConfirm = true }, PoolButtonVariant.Secondary)
            }
        }
    }
}
