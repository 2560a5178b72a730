/*
 * Renders the admin view of one child's card in Compose. It reads AdminViewModel.state and drives
 * every action through the view model. The main screen checks things in a fixed order: loading,
 * then the sell screen, then the documents screen, then any open dialogs, then the archived card,
 * and only then the live card list. Each of the first, second, third and fifth steps returns
 * early. Local remembered Boolean flags open each dialog, and every confirming button clears its
 * flag and calls one view-model method. The rest of the file supplies the pieces the card uses:
 * per-month text for visits, payment and certificates, the group picker for transfers, and the
 * edit and login-phone dialogs.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.FamilyMember
import ru.pelvovan.app.data.remote.Group
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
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
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.healthIssueText
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ClientMonth
import androidx.compose.foundation.background
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Magenta100
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.CardGroup
import ru.pelvovan.app.data.remote.PendingRequest
import ru.pelvovan.app.data.remote.SickMakeup
import ru.pelvovan.app.ui.admin.sections.sickMakeupLines
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral300
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral500
import ru.pelvovan.app.data.remote.CardAthlete
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.poolDate
import ru.pelvovan.app.core.design.SectionKicker
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import ru.pelvovan.app.core.design.PoolField
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Divider
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.phoneForServer

/**
 * Each is/set pair below only reads or writes the value of the MutableState it is given. The pairs
 * differ only in name, so any Boolean state fits any of them.
 */
private fun isEditOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setEditOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isArchiveOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Closes the sheet and, for a manually added athlete only, reopens that card and reruns the search
 * with the current query and the literal "any" as its second argument.
 */
private fun openManualAthleteCard(
    card: AthleteCard,
    model: AdminViewModel,
    sheetOpen: MutableState<Boolean>,
    state: androidx.compose.runtime.State<AdminState>,
) {
    // The sheet is closed before the manual check, so a non-manual card still ends with the sheet
    // closed and nothing reopened.
    setAthleteCardSheetOpen(sheetOpen, false)
    if (card.athlete.manual) {
        model.openCard(card.athlete.id)
        model.search(currentAdminState(state).query, "any")
    }
}

private fun isEnrollOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setEnrollOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHistoryOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setHistoryOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isRevokeOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setRevokeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLinkOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setLinkOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isUnlinkOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setUnlinkOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isTransferOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setTransferOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPhoneOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPhoneOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isNoteOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setNoteOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAgeDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAgeDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAthleteCardSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAthleteCardSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

//  ── dialogs ─────────────────────────────────────────────────────────────────

private fun saveAthleteEdit(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
    last: String,
    first: String,
    middle: String,
    birthYear: Int?,
) {
    // The edit flag is cleared right after editAthlete returns; nothing here looks at a result, so
    // the dialog closes the same way whatever the call does.
    model.editAthlete(card.athlete.id, last, first, middle, birthYear)
    setEditOpen(state, false)
}

@Composable
private fun archiveAthleteButtons(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
) {
    // Cancel only clears the flag; the destructive button goes through archiveAthleteAndClose,
    // which archives first and then clears the same flag.
    PoolButton(
        text = "Отмена",
        onClick = { setArchiveOpen(state, false) },
        variant = PoolButtonVariant.Secondary,
    )
    PoolButton(
        text = "Убрать",
        onClick = { archiveAthleteAndClose(model, card, state) },
        destructive = true,
    )
}

private fun archiveAthleteAndClose(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
) {
    // Archive is requested before the flag is cleared, so the dialog is still open while the call
    // runs.
    model.archiveAthlete(card.athlete.id)
    setArchiveOpen(state, false)
}

private fun sendAthleteMessage(
    model: AdminViewModel,
    card: AthleteCard,
    body: String,
) {
    // The recipient kind is the fixed string "client", and the athlete is passed by the named
    // athleteId argument.
    model.sendMessage("client", body, athleteId = card.athlete.id)
}

private fun enrollAthleteGroup(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
    group: Group,
) {
    // Enrols through the default (non-forced) path and closes the picker immediately after the
    // call.
    model.enrollAthlete(card.athlete.id, group)
    setEnrollOpen(state, false)
}

private fun forceAgeConflictEnroll(
    model: AdminViewModel,
    conflict: AgeConflict,
) {
    // Same view-model call as enrollAthleteGroup but with force = true, and the athlete and group
    // come from the conflict object rather than the open card.
    model.enrollAthlete(conflict.athleteId, conflict.group, force = true)
}

@Composable
private fun clearHistoryButtons(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
) {
    PoolButton(
        text = "Отмена",
        onClick = { setHistoryOpen(state, false) },
        variant = PoolButtonVariant.Secondary,
    )
    PoolButton(
        text = "Очистить",
        onClick = { clearHistoryAndClose(model, card, state) },
        destructive = true,
    )
}

private fun clearHistoryAndClose(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
) {
    // History is cleared before the confirmation flag is reset; the two steps always run together
    // from the destructive button.
    model.clearHistory(card.athlete.id)
    setHistoryOpen(state, false)
}

@Composable
private fun revokeClearanceButtons(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
) {
    PoolButton(
        text = "Отмена",
        onClick = { setRevokeOpen(state, false) },
        variant = PoolButtonVariant.Secondary,
    )
    PoolButton(
        text = "Снять допуск",
        onClick = { revokeClearanceAndClose(model, card, state) },
        destructive = true,
    )
}

private fun revokeClearanceAndClose(
    model: AdminViewModel,
    card: AthleteCard,
    state: MutableState<Boolean>,
) {
    // Revocation is requested for the card's athlete id, then the confirmation closes.
    model.revokeClearance(card.athlete.id)
    setRevokeOpen(state, false)
}

private fun linkFamilyContact(
    model: AdminViewModel,
    card: AthleteCard,
    member: FamilyMember,
    state: MutableState<Boolean>,
    client: ClientRow,
) {
    // Links the athlete, the family member and the chosen client by their three ids in one call,
    // then hides the link dialog.
    model.linkFamily(card.athlete.id, member.id, client.id)
    setLinkOpen(state, false)
}

@Composable
private fun unlinkFamilyButtons(
    model: AdminViewModel,
    card: AthleteCard,
    member: FamilyMember,
    state: MutableState<Boolean>,
) {
    PoolButton(
        text = "Отмена",
        onClick = { setUnlinkOpen(state, false) },
        variant = PoolButtonVariant.Secondary,
    )
    PoolButton(
        text = "Разъединить",
        onClick = { unlinkFamilyContactAndClose(model, card, member, state) },
        destructive = true,
    )
}

private fun unlinkFamilyContactAndClose(
    model: AdminViewModel,
    card: AthleteCard,
    member: FamilyMember,
    state: MutableState<Boolean>,
) {
    // Unlinks by athlete id and member id only; the client on the other side is not passed.
    model.unlinkFamily(card.athlete.id, member.id)
    setUnlinkOpen(state, false)
}

/** Карточка ребёнка: сводка и диалоги действий над ним. */
@Composable
fun AthleteCardScreen(viewModel: AdminViewModel) {
    // collectAsStateWithLifecycle collects the view-model flow only while the lifecycle is at
    // least STARTED, so the screen recomposes from the latest AdminState on each emission.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // While the card loads, or when no card is set, only a header with a back action and a loader
    // are shown. The return keeps every later line from touching a null card.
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
    // The non-null assertion holds because the branch above returned whenever state.card was null.
    val card = state.card!!
    // A card counts as archived exactly when archivedAt is present; its value is used only later,
    // for display.
    val archived = card.athlete.archivedAt != null
    // Архивную карточку не продают — только смотрят.
    if (state.sellOpen && !archived) {
        SellSubscriptionScreen(viewModel, card)
        return
    }
    // The back handler is registered only on paths that get past the loading and sell-screen
    // returns. The loading branch relies on the header's back action instead.
    PoolBackHandler(onBack = viewModel::closeCard)

    // All dialog flags live in composition via remember, so they start false each time the screen
    // enters composition and are lost when it leaves.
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

    // The documents screen replaces the whole card. On close it reopens the card only if the state
    // still shows the same athlete id, which reloads that card and leaves a card opened meanwhile
    // untouched.
    if (docsOpen) {
        AthleteDocumentsScreen(card.athlete.id, {
            docsOpen = false
            if (state.card?.athlete?.id == card.athlete.id) viewModel.openCard(card.athlete.id)
        })
        return
    }

    // The dialog's four saved values go straight to saveAthleteBlock along with the athlete id,
    // and the flag is cleared right after the call.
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
    // In this dialog the flag is cleared before archiveAthlete is called, so the confirmation
    // disappears at once.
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
    if (messageParent) {
        // The recipient line falls back to the athlete's own name when there is no contact name.
        // The phone part is empty when there is no contact phone; otherwise it is ", " followed by
        // the formatted phone.
        val contactName = card.athlete.contactName ?: card.athlete.name
        val phonePart = card.athlete.contactPhone?.let { ", " + formatPhone(it) } ?: ""
        MessageDialog(
            "Написать родителю",
            "Получит родитель: $contactName$phonePart.",
            { text -> viewModel.sendParentMessage(card.athlete.id, text) },
            { messageParent = false },
        )
    }
    // The current group is the first entry of card.groups, or null when the child is in none.
    // TransferDialog leaves that id out of its options and changes its title on null.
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
    // Unlike the local flags, this dialog is driven by state.ageConflict from the view model. Both
    // dismiss paths go through dismissAgeConflict, and confirming passes the whole conflict back.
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
    // Clearing history only removes past records; the wording below keeps the group and the
    // schedule, matching the single clearHistory call.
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
    // Revoke is offered on the card only while effectiveClear is true (see the certificate section
    // below).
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

    // The parent, if any, comes from the card. Every parent-related dialog below also checks
    // parent != null, so a flag that is set while there is no parent shows nothing.
    val parent = card.parent
    // The title prefers memberTitle of the parent, then the athlete's contact name, then an empty
    // string.
    val parentTitle = parent?.let { memberTitle(it) } ?: card.athlete.contactName ?: ""
    if (familyAsk && parent != null) {
        // The client picker gets the parent id and the view model's findClients as its search.
        // Picking closes the dialog before linkFamily runs with athlete, parent and client ids.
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
    // Detaching uses detachFamilyMember with athlete and parent ids, which is a different call
    // from the unlinkFamily helper higher up.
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
        // Reassignment passes only the athlete id and the picked client id; the current parent id
        // is given to the picker, not to reassignParent.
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
    // The dialog title and the password reset both target the parent's id, and the flag is cleared
    // before resetParentPassword is called.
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
            // The explanation depends only on whether card.family is empty; with other family
            // members it stresses that only this adult's password changes.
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
    // The dialog gets the parent's current phone, whether a family exists, and the view model's
    // busy flag and error. Saving passes a callback that clears loginPhoneAsk, so the dialog
    // closes only when the view model invokes it.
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
                // Closing also clears the stored phone error, so reopening the dialog starts
                // without an old message.
                loginPhoneAsk = false
                viewModel.clearPhoneError()
            },
        )
    }
    // The temporary-password dialog appears whenever the state holds one, whatever opened it.
    state.tempPassword?.let { temp ->
        val who = listOfNotNull(
            temp.user?.name?.takeIf { it.isNotBlank() }
                ?: card.athlete.contactName?.takeIf { it.isNotBlank() },
            (temp.user?.phone ?: parent?.phone)?.takeIf { it.isNotBlank() }?.let { formatPhone(it) },
        ).joinToString(", ")
        TempPasswordDialog(who, temp.password, viewModel::closeTempPassword)
    }
    // A first-month question is shown here only when its target is a Card for this athlete; other
    // targets are left for other screens.
    state.firstMonth
        ?.takeIf { (it.target as? FirstMonthTarget.Card)?.athleteId == card.athlete.id }
        ?.let { ask ->
            FirstMonthDialog(ask, viewModel::confirmFirstMonth, viewModel::closeFirstMonth)
        }
    // The start-date dialog is likewise limited to facts whose athleteId matches the open card.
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
    // Unarchiving is confirmed here, before the archived branch returns, so this dialog can sit
    // over the archived card.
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

    // Archived cards use their own layout and get the payment-request check as their onReview, so
    // a month with a pending payment request reads "чек на проверке". The return skips the live
    // card below.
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

    val group = card.groups.firstOrNull()
    // Only a waiting request counts as pending for the header. A returned request gets its own
    // wording in the fallback chain below.
    val pendingForHere = card.athlete.pendingRequest?.takeIf { it.waiting }
    // The header line drops every null part and joins the rest with " · ". The third slot takes
    // the group name first, then the pending group, then the returned-request note. Example:
    // account number text, birth year, and no group but a waiting request give three parts joined
    // by two separators.
    val headerMeta = listOfNotNull(
        kidNoText(card.athlete.accountNo),
        card.athlete.birthYear?.let { "$it г. р." },
        group?.name
            ?: pendingForHere?.let { "заявка: ${it.group}" }
            ?: card.athlete.pendingRequest?.takeIf { it.returned }?.let { "заявка на исправлении у родителя" },
        group?.let { coachCaption(it.coachShort, it.coachName) },
    ).joinToString(" · ")

    // The subscription end is the latest validTo among subscriptions whose status is not
    // "canceled". It is compared as a string with today(), so both must share one sortable format.
    val subMaxValidTo = card.subscriptions
        .filter { it.status != "canceled" }
        .maxOfOrNull { it.validTo }
    // With no non-canceled subscription the end is null and the card counts as expired.
    val subExpired = subMaxValidTo == null || subMaxValidTo < today()
    // No subscription gives "без абонемента". An end before today gives "истёк" plus the date;
    // otherwise it reads "до" plus the date.
    val subText = when {
        subMaxValidTo == null -> "без абонемента"
        subMaxValidTo < today() -> "истёк ${formatDate(subMaxValidTo)}"
        else -> "до ${formatDate(subMaxValidTo)}"
    }
    // A sale in state is shown only if it belongs to this athlete.
    val sold = state.sold?.takeIf { it.athleteId == card.athlete.id }

    // Takes the approved enterobiasis certificate with the greatest validTo. A null validTo sorts
    // as the empty string, so it loses to any dated one.
    val ent = card.certificates
        .filter { it.kind == "enterobiasis" && it.status == "approved" }
        .maxByOrNull { it.validTo ?: "" }
    val entValidTo = ent?.validTo
    // An approved certificate with no validTo counts as valid; a dated one is valid through today
    // inclusive.
    val entOk = ent != null && (entValidTo == null || entValidTo >= today())
    val noCertNeeded = card.athlete.certRequired == false
    val cleared = card.athlete.cleared
    // Для детей без требования справки на энтеробиоз допуск ставится по справке о здоровье.
    val healthCert = noCertNeeded && cleared != null
    // When the card carries a cleared value it decides alone. Otherwise the child is blocked only
    // if there is no valid certificate and one is required. Example: cleared null, entOk false,
    // certRequired false gives not blocked.
    val blocked = if (cleared != null) !cleared else !entOk && !noCertNeeded
    // effectiveClear follows the same precedence and decides below whether the revoke button is
    // shown.
    val effectiveClear = cleared ?: entOk
    // Branches are checked in order and the first match wins. For example, certRequired false with
    // cleared true gives "справка о здоровье принята". cleared false with a valid certificate,
    // when the health-certificate branch does not apply, gives "нет действующей справки".
    val certText = when {
        healthCert && cleared == true -> "справка о здоровье принята"
        healthCert -> healthIssueText(card.athlete.healthStatus)
        noCertNeeded && !entOk -> "не требуется (12+)"
        cleared == false && entOk -> "нет действующей справки"
        ent == null -> "справки нет"
        entValidTo == null -> "энтеробиоз в порядке"
        entValidTo < today() -> "справка истекла ${formatDate(entValidTo)}"
        else -> "энтеробиоз до ${formatDate(entValidTo)}"
    }

    // First-month facts are used only while the child is in at least one group. Otherwise the gaps
    // list is empty and no gaps row is drawn.
    val firstMonthFacts = state.cardFirstMonth?.takeIf { card.groups.isNotEmpty() }
    val firstMonthGaps = firstMonthFacts?.let { firstMonthGaps(it) } ?: emptyList()
    val schoolYear = firstMonthFacts?.let { firstMonthSchoolYear(it) } ?: ""

    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader(title = card.athlete.name, onBack = viewModel::closeCard)
                Text(headerMeta, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(8.dp))
                PoolButton("Изменить", { editBlock = true }, PoolButtonVariant.Secondary)
                // The same transfer dialog serves both cases; the label reads "Перевести" when
                // there is a current group and "В группу" otherwise.
                PoolButton(if (group != null) "Перевести" else "В группу", { transferOpen = true }, PoolButtonVariant.Secondary)
                PoolButton("Написать родителю", { messageParent = true }, PoolButtonVariant.Secondary)
            }
        }
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                Text(subText, color = if (subExpired) Neutral700 else Ink, fontSize = 14.sp, lineHeight = 19.sp)
                // The sold line appears only for the sale kept in state for this athlete.
                if (sold != null) {
                    Text("абонемент продан", color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                }
                // Selling goes through the view model. The screen switches to
                // SellSubscriptionScreen when state.sellOpen is set and the card is not archived.
                PoolButton("Продать абонемент", { viewModel.openSell() })
            }
        }
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                // Text colour follows blocked, not certText, so a blocked child is always shown in
                // the muted colour.
                Text(certText, color = if (blocked) Neutral700 else Ink, fontSize = 14.sp, lineHeight = 19.sp)
                // Revoke is offered only while the child is effectively cleared.
                if (effectiveClear) {
                    PoolButton("Снять допуск", { revokeConfirm = true }, PoolButtonVariant.Secondary)
                }
                PoolButton("Документы", { docsOpen = true }, PoolButtonVariant.Secondary)
            }
        }
        // The gaps row is skipped when there are no gaps, so the possibly empty schoolYear prefix
        // never shows alone.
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
        // All family, reassign, password and login-phone actions need a parent account, so this
        // block is omitted without one.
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

// Rows of one athlete's card: contact, family, subscription, certificate, sick-leave makeup,
// questionnaire, photo consent and pending request.
@Composable
private fun AthleteCardItem(
    card: AthleteCard,
    abonementTitle: String,
    abonementActive: Boolean,
    soldToday: SoldSubscription?,
    sickTitle: String,
    sickActive: Boolean,
    vm: AdminViewModel,
    pending: PendingRequest?,
    pendingGroup: CardGroup?,
) {

    // ── Родитель ─────────────────────────────────────────────────
    LabeledRow(
        label = "Родитель",
        value = card.athlete.contactName?.takeIf { it.isNotBlank() } ?: "не указан",
        hint = card.athlete.contactPhone?.let(::formatPhone),
    )

    // ── Семья: строка появляется только при наличии заметки ─────
    val familyNote = familyNote(card.family)
    // familyNote returns null when there is nothing to say about the family, and then the whole
    // row is skipped.
    if (familyNote != null) {
        LabeledRow(
            label = "Семья",
            value = familyNote,
            hint = "цена «за второго» — по всем детям семьи",
        )
    }

    // ── Абонемент ────────────────────────────────────────────────
    LabeledRow(
        label = "Абонемент",
        value = abonementTitle,
        padded = true,
        valueColor = if (abonementActive) Magenta700 else Ink,
        // Продан сегодня — сразу видно и сколько мы взяли.
        hint = soldToday?.let { "оформлен сегодня · ${money(it.amount.toLong())}" },
    )

    // ── Справка ──────────────────────────────────────────────────
    LabeledRow(
        label = "Справка",
        value = sickTitle,
        padded = true,
        valueColor = if (sickActive) Magenta700 else Ink,
    )

    // ── Больничные ───────────────────────────────────────────────
    card.sickMakeup?.let { sick ->
        sickMakeupLines(sick)?.let { (value, hint) ->
            LabeledRow(
                label = "Больничные",
                value = value,
                // Выделяется, пока есть свободный остаток.
                padded = sick.free > 0,
                valueColor = if (sick.free > 0) Cyan700 else Ink,
                hint = hint,
            )
        }
    }

    // ── Анкета: чего не хватает и кто внёс ребёнка вручную ───────
    val anketaMissing = needsAnketa(card.athlete.manual, card.athlete.anketaMissing)
    // needsAnketa decides from the manual flag and the missing-fields list. The hint names the
    // missing fields joined with ", ", then adds the added-by caption and a period when that
    // caption is non-null.
    if (anketaMissing) {
        LabeledRow(
            label = "Анкета",
            value = "не заполнена",
            modifier = Modifier.background(Magenta100),
            valueColor = Magenta700,
            padded = true,
            hint = "не хватает: ${card.athlete.anketaMissing.joinToString(", ")}. " +
                "Ребёнка внесли вручную — анкету при записи до конца не заполнили." +
                (addedByCaption(card.athlete.addedBy, true)?.let { " $it." } ?: ""),
        )
    } else if (card.athlete.manual) {
        // Ручная запись с заполненной анкетой — показываем, кто внёс.
        addedByCaption(card.athlete.addedBy, true)?.let { addedBy ->
            LabeledRow(
                label = "Анкета",
                value = "заполнена",
                hint = "$addedBy.",
            )
        }
    }

    // ── Согласие на фото ─────────────────────────────────────────
    PhotoConsentRow(
        allowed = card.athlete.photoConsent,
        onSet = { vm.setPhotoConsent(card.athlete.id, it) },
    )

    // ── Заявка: перевод или запись в группу, решение — в «Заявках» ──
    pending?.let { request ->
        val status = when (request.kind) {
            "transfer" -> pendingGroup
                ?.let { "перевод в «${request.group}»" }
                ?: "в группу «${request.group}»"
            else -> "в группу «${request.group}»"
        }
        // For a "transfer" request with a known pendingGroup the status reads as a transfer into
        // the requested group. Every other case, including a transfer without pendingGroup, reads
        // as joining that group.
        LabeledRow(
            label = "Заявка",
            value = "$status ждёт решения",
            valueColor = Cyan700,
            padded = true,
            hint = "одобрить или отклонить — в «Заявках»",
        )
    }

}

/**
 * Explains leaving the family using whatever familyNote returns for card.family. A null note is
 * replaced by an empty string inside the parentheses.
 */
@Composable
fun ColumnScope.FamilyLeaveNote(athleteName: String, card: AthleteCard) {
    val otherName = familyNote(card.family)
    Text(
        "$athleteName выйдет из семьи (сейчас ${otherName ?: ""}). Цена «за второго» будет считаться только по детям этой учётной записи — квитанции за текущий месяц пересчитаются.",
        color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
    )
}

fun changeOwner(
    model: AdminViewModel, card: AthleteCard,
    showOwnerDialog: MutableState<Boolean>, other: ClientRow,
) {
    // The owner dialog is hidden right after changeOwner returns; the other client row is passed
    // whole, not by id.
    model.changeOwner(card.athlete.id, other)
    showOwnerDialog.value = false
}

/**
 * The reset button is disabled while state reports resettingPassword, which prevents a second
 * reset during one in progress. Clicking requests the reset for the member and then closes the
 * dialog.
 */
@Composable
internal fun ResetPasswordButtons(
    model: AdminViewModel, member: FamilyMember,
    showResetPassword: MutableState<Boolean>, state: State<AdminState>,
) {
    PoolButton("Отмена", { showResetPassword.value = false }, variant = PoolButtonVariant.Secondary)
    PoolButton(
        "Сбросить пароль", { model.resetPassword(member.id); showResetPassword.value = false },
        destructive = true,
        enabled = !state.value.resettingPassword,
    )
}

fun changeLoginPhone(
    model: AdminViewModel, card: AthleteCard, member: FamilyMember,
    showLoginPhone: MutableState<Boolean>, newLoginPhone: String,
) {
    // The dialog is closed only from inside the callback given to changeLoginPhone, so it stays
    // open until the view model invokes that callback.
    model.changeLoginPhone(card.athlete.id, member.id, newLoginPhone) {
        showLoginPhone.value = false
    }
}

fun dismissLoginPhoneDialog(model: AdminViewModel, showLoginPhone: MutableState<Boolean>) {
    // Closing and clearing the login-phone error happen together, so the next opening starts
    // without an old error.
    showLoginPhone.value = false; model.clearLoginPhoneError()
}

@Composable
fun RestoreAthleteButtons(
    model: AdminViewModel, card: AthleteCard, showRestore: MutableState<Boolean>,
) {
    PoolButton("Отмена", { showRestore.value = false }, variant = PoolButtonVariant.Secondary)
    PoolButton(
        "Вернуть", {
            // Restore is requested first, then the dialog flag is cleared; Cancel only clears the
            // flag.
            model.restoreAthlete(card.athlete.id); showRestore.value = false
        },
    )
}

// Action buttons of an athlete card; each one opens its dialog.
@Composable
private fun FlowRowScope.athleteActionButtonContent(
    member: FamilyMember?,
    card: AthleteCard,
    model: AdminViewModel,
    allowLift: Boolean,
    edit: MutableState<Boolean>,
    one: MutableState<Boolean>,
    unlink: MutableState<Boolean>,
    transfer: MutableState<Boolean>,
    adminState: State<AdminState>,
    reset: MutableState<Boolean>,
    change: MutableState<Boolean>,
    admission: MutableState<Boolean>,
    clearHistory: MutableState<Boolean>,
    removeFromPool: MutableState<Boolean>
) {
    // Edit is always offered, even for athletes without a family member.
    PoolButton("Изменить", { edit.value = true }, PoolButtonVariant.Secondary, compact = true)
    // Family, transfer, password and phone actions all need a member and are skipped when it is
    // null.
    if (member != null) {
        PoolButton("Одна семья с…", { one.value = true }, PoolButtonVariant.Secondary, compact = true)
        // Unlinking is offered only when card.family has entries.
        if (card.family.isNotEmpty()) PoolButton("Разъединить", { unlink.value = true }, PoolButtonVariant.Ghost, destructive = true, compact = true)
        PoolButton("Перенести к другому родителю", { transfer.value = true }, PoolButtonVariant.Secondary, compact = true)
        // The signed-in admin cannot reset their own password or login phone here.
        if (adminState.value.me?.id != member.id) {
            PoolButton("Сбросить пароль", { reset.value = true }, PoolButtonVariant.Secondary, enabled = !adminState.value.resettingPassword, compact = true)
            // The login-phone error is cleared before the dialog opens, so an error from an
            // earlier attempt is not shown.
            PoolButton("Сменить номер", { model.clearLoginPhoneError(); change.value = true }, PoolButtonVariant.Secondary, enabled = !adminState.value.changingLoginPhone, compact = true)
        }
    }
    // Lifting admission depends only on the allowLift argument; the last two destructive buttons
    // are always present.
    if (allowLift) PoolButton("Снять допуск", { admission.value = true }, PoolButtonVariant.Ghost, destructive = true, compact = true)
    PoolButton("Очистить историю", { clearHistory.value = true }, PoolButtonVariant.Ghost, destructive = true, compact = true)
    PoolButton("Убрать из бассейна", { removeFromPool.value = true }, PoolButtonVariant.Ghost, destructive = true, compact = true)
}

// Card of an archived athlete: a subtitle line of number, birth year and archive mark, then the list content.
@Composable
private fun ArchivedCard(
    card: AthleteCard,
    onBack: () -> Unit,
    onRestore: () -> Unit,
    onDocuments: () -> Unit,
    onReview: (ClientMonth) -> Boolean
) {
    val athlete = card.athlete
    // ownerClosed hides the restore button and changes the parent line in the content below.
    val ownerClosed = athlete.ownerClosed
    // The subtitle always ends with the fixed archive mark. Account number and birth year come
    // first when present, all joined with " · ".
    val subtitle = listOfNotNull(
        kidNoText(athlete.accountNo),
        athlete.birthYear?.let { "$it г. р." },
        "в архиве",
    ).joinToString(" · ")
    LazyColumn(Modifier.fillMaxWidth()) {
        // Argument order maps onRestore to onActivate, onDocuments to onAnketa, and onReview to
        // onEditMonth in archivedCardContent.
        archivedCardContent(card, athlete, subtitle, onBack, ownerClosed, onRestore, onDocuments, onReview)
    }
}

// Содержимое списка архивной карты: шапка, плашка «В архиве», действия, связи и месяцы.
private fun LazyListScope.archivedCardContent(
    card: AthleteCard,
    athlete: CardAthlete,
    subtitle: String,
    back: () -> Unit,
    accountClosed: Boolean,
    onActivate: () -> Unit,
    onAnketa: () -> Unit,
    onEditMonth: (ClientMonth) -> Boolean,
) {
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(athlete.name, subtitle, back, maxLines = 2)
        }
    }
    item {
        Column(
            Modifier
                .padding(horizontal = PoolScreenPadding)
                .fillMaxWidth()
                .background(Neutral200)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // When archivedAt is present the heading adds "с" and the date from archivedOn;
            // otherwise it is just the plain archive label.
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
            // The closed-account warning is shown only when the parent's account is closed, which
            // is also when restore is hidden.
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
            // Restore is not offered for a closed parent account, matching the warning text above.
            if (!accountClosed) PoolButton("Вернуть", onActivate)
            PoolButton("Анкета", onAnketa, variant = PoolButtonVariant.Secondary)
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
        // A blank or absent archived group name shows as "без группы".
        LabeledRow(
            "Была группа",
            athlete.archivedGroupName?.takeIf(String::isNotBlank) ?: "без группы",
        )
        // The second value prefers the closed-account note, then the formatted contact phone, and
        // is null when neither applies.
        LabeledRow(
            "Родитель",
            athlete.contactName?.takeIf(String::isNotBlank) ?: "не указан",
            value2 = when {
                accountClosed -> "учётная запись закрыта"
                athlete.contactPhone != null -> formatPhone(athlete.contactPhone)
                else -> null
            },
        )
        // The family row appears only when familyNote has something to say.
        familyNote(card.family)?.let { LabeledRow("Семья", it) }
    }
    // Months are keyed by their month value, so card.months must not repeat a month. The lazy list
    // rejects duplicate keys.
    items(card.months, key = { it.month }) { item ->
        CardMonthRows(card, item, onEditMonth(item), true)
    }
    item {
        Column(
            Modifier
                .padding(start = PoolScreenPadding, top = 16.dp, end = PoolScreenPadding, bottom = 0.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Neutral100)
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

private fun archivedOn(value: String): String {
    // poolDate may return null. In that case, or when the year matches today's year, only the
    // formatted date is returned; otherwise the four-digit year is appended after a space.
    val year = poolDate(value)?.take(4)
    return formatDate(value) + if (year != null && year != today().take(4)) " $year" else ""
}

@Composable
fun CardMonthRows(card: AthleteCard, month: ClientMonth, onReview: Boolean, quiet: Boolean = false) {
    // With a month value of the form "YYYY-MM" the bounds become "YYYY-MM-01" and "YYYY-MM-31".
    // Day 31 is used for every month because the bounds are only compared as strings.
    val monthStart = month.month + "-01"
    val monthEnd = month.month + "-31"
    // Takes the latest end date among non-canceled subscriptions that overlap this month. It feeds
    // the "абонемент истёк" wording in payText.
    val lastSubEndsText = card.subscriptions
        .filter { it.status != "canceled" && it.validFrom <= monthEnd && it.validTo >= monthStart }
        .maxOfOrNull { it.validTo }
    Column(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) { SectionKicker(monthTitle(monthStart)) }
        LabeledRow("Посещения", visitsText(month))
        // quiet turns off the magenta highlight for unpaid or disputed months; archived cards pass
        // true.
        LabeledRow("Оплата", payText(month, lastSubEndsText, onReview), valueColor = if (payBad(month) && !quiet) Magenta700 else Ink)
        // The certificate row is highlighted when the state is not "valid" and the certificate is
        // not explicitly marked as not required, unless quiet is set.
        LabeledRow("Справка", certMonthText(month), valueColor = if (month.certState != "valid" && month.certRequired != false && !quiet) Magenta700 else Ink)
    }
}
@Composable
private fun TransferDialog(
    athlete: String, current: String?, birthYear: Int?, groups: List<Group>,
    onPick: (Group) -> Unit, onClose: () -> Unit,
) {
    // The search text lives only as long as the dialog is in composition.
    var query by remember { mutableStateOf("") }
    // Группы по возрасту атлета наверху, остальные ниже.
    val fits = remember(birthYear) { { g: Group -> birthYear != null && g.birthYears?.contains(birthYear) == true } }
    // Options are active groups other than the current one whose name or coach matches the query
    // through containsFolded. An empty query keeps them all. The stable sort moves fitting groups
    // first and keeps the original order inside each part.
    val options = groups
        .filter { it.active && it.id != current }
        .filter { query.isBlank() || it.name.containsFolded(query) || (it.coachName ?: "").containsFolded(query) }
        .sortedWith { a, b -> fits(b).compareTo(fits(a)) }
    // The title depends only on whether the child has a current group.
    PoolDialog(
        title = if (current == null) "В какую группу" else "Перевести в группу",
        onDismiss = onClose,
        actions = { PoolButton("Закрыть", onClose, variant = PoolButtonVariant.Secondary) },
    ) { transferDialogBody(athlete, birthYear, query, { query = it }, options, groups, onPick, fits) }
}

@Composable
private fun ColumnScope.transferDialogBody(
    athlete: String, birthYear: Int?, query: String, onQuery: (String) -> Unit,
    options: List<Group>, groups: List<Group>, onPick: (Group) -> Unit, fits: (Group) -> Boolean,
) {
    SectionKicker(athlete)
    if (birthYear == null) SectionKicker("Дата рождения не указана — возраст не учтён (можно в карточке)")
    // anyFits looks at all active groups, not at the filtered options, so the two headings stay
    // even when the search hides every fitting group.
    val anyFits = birthYear != null && groups.any { it.active && fits(it) }
    if (anyFits) {
        SectionKicker("Подходят по возрасту:")
        // Fitting options get a fixed caption instead of the coach name; both lists call onPick
        // with the group tapped.
        options.filter(fits).forEach { g -> LabeledRow(g.name, "это группа атлета по возрасту", onClick = { onPick(g) }) }
        SectionKicker("Все группы:")
        PoolSearch(query, onQuery, placeholder = "Поиск группы или тренера")
        options.filter { !fits(it) }.forEach { g -> LabeledRow(g.name, g.coachName ?: "", onClick = { onPick(g) }) }
    } else {
        PoolSearch(query, onQuery, placeholder = "Поиск группы или тренера")
        options.forEach { g -> LabeledRow(g.name, g.coachName ?: "", onClick = { onPick(g) }) }
        // The empty-list message appears only in the branch without age headings and depends on
        // whether a birth year is known.
        if (options.isEmpty()) SectionKicker(if (birthYear != null) "Нет подходящей по возрасту группы" else "Нет доступных групп")
    }
}

@Composable
private fun transferDialogContent(athleteName: String,
    birthYear: Int?,
    search: MutableState<String>,
    matches: List<Group>,
    allGroups: List<Group>,
    onPick: (Group) -> Unit,
    isByBirthYear: (Group) -> Boolean,
    poolDialog: ColumnScope) {
    // The hint adds the birth year after a comma only when it is known.
    val ageHint = if (birthYear == null) "" else ", $birthYear г. р."
    Text("$athleteName$ageHint. Запись в новую группу закрывает прежнюю — будущие тренировки переедут за ней.",
            color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
    Spacer(Modifier.height(10.dp))
    // The local var delegates to the passed MutableState, so typing updates the caller's state
    // directly.
    var search by search
    PoolField(search,
            {search = it},
            "Название или тренер")
    Spacer(Modifier.height(6.dp))
    // The list is capped at 300 dp and scrolls inside the dialog.
    Column(modifier = Modifier.heightIn(max = 300.dp)
               .verticalScroll(rememberScrollState())) {
        // The empty message separates "no groups at all" from "nothing matched the search".
        if (matches.isEmpty()) {
            Text(
                    if (allGroups.isEmpty()) "Группы ещё не загрузились" else "Ничего не нашлось",
                    color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        }
        matches.forEach {group ->
            val fits = group.free > 0
            // Only groups with free places can be picked
            Row(modifier = Modifier.fillMaxWidth()
                           .then(if (fits) Modifier.clickable {onPick(group)}
                              else Modifier).padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(group.name,
                            color = if (fits) Ink else Neutral700,
                            fontSize = 15.sp,
                            lineHeight = 20.sp)
                    // The caption drops a null birth-year part and joins the rest with " · ".
                    // Example: coach present, years listed, 3 free places gives the coach, the
                    // years with "г. р." and "свободно 3".
                    Text(listOfNotNull(group.coachName.
                            takeIf {!it.isNullOrBlank()} ?: "тренер не назначен",
                                    group.birthYears?.takeIf {it.isNotEmpty()}
                                            ?.joinToString(", ")?.let {"$it г. р."},
                                    if (fits) "свободно ${group.free}"
                                    else "мест нет").joinToString(" · "),
                            color = if (fits) Neutral700 else Magenta700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp)
                }
                // The age badge comes from the caller's predicate and is independent of free
                // places, so a full group can still show it.
                if (isByBirthYear(group)) {
                    Spacer(Modifier.width(8.dp))
                    Text("по возрасту", color = Cyan700, fontSize = 12.5.sp,
                            lineHeight = 16.sp)
                }
            }
        }
    }
}

/** Визиты в месяце: «3 из 5», текущий — со словом, текущий без посещений — «ещё не ходил», без занятий — прочерк. */
private fun visitsText(month: ClientMonth): String = when {
    // held is checked first, so a month with no sessions shows a dash even while it is current.
    month.held == 0 -> "—"
    // Example: 3 attended out of 5 held in the current month gives "3 из 5 · месяц идёт"; with 0
    // attended in the current month it gives "ещё не ходил".
    month.attended == 0 && month.current -> "ещё не ходил"
    else -> "${month.attended} из ${month.held}" +
        if (month.current) " · месяц идёт" else ""
}

/** Оплата в месяце: оплачено — с датой и суммой; квитанция ждёт — с суммой; абонемент истёк — с датой и суммой;
 *  иначе — сумма квитанции или «оплата не начата». Спор отмечается всегда, чек на проверке — кроме оплаченного. */
private fun payText(month: ClientMonth, subTo: String?, onReview: Boolean): String {
    // The dispute suffix is added in every branch. The review suffix is added everywhere except
    // the paid branch.
    val dispute = if (month.disputeOpen) " · оспорена" else ""
    val review = if (onReview) " · чек на проверке" else ""
    // Paid text is the date (or just "оплачено") plus the paid amount when known. Example: paid on
    // a date with an amount gives "оплачено <date> · <amount>".
    if (month.paidStatus == "paid") {
        val parts = listOfNotNull(
            month.paidOn?.let { "оплачено ${formatDate(it)}" } ?: "оплачено",
            month.paidAmount?.let { money(it.toLong()) },
        )
        return parts.joinToString(" · ") + dispute
    }
    // The billed amount, when present, goes between "квитанция" and "ждёт оплаты" with a trailing
    // space.
    if (month.paidStatus == "waiting") {
        val amount = month.billed?.let { "${money(it.toLong())} " } ?: ""
        return "квитанция $amount" + "ждёт оплаты" + dispute + review
    }
    if (month.paidStatus == "expired") {
        // subTo is the end of the latest subscription that overlapped the month (from
        // CardMonthRows); without one the date is omitted.
        val until = subTo?.let { " ${formatDate(it)}" } ?: ""
        val amount = month.billed?.let { " · квитанция ${money(it.toLong())}" } ?: ""
        return "абонемент истёк" + until + amount + dispute + review
    }
    // Any other status shows the billed amount, or "оплата не начата" when nothing was billed.
    val amount = month.billed?.let { "квитанция ${money(it.toLong())}" } ?: "оплата не начата"
    return amount + dispute + review
}

/**
 * Any status other than "paid", or any open dispute, counts as bad and gets the highlight in
 * CardMonthRows.
 */
private fun payBad(month: ClientMonth): Boolean =
    month.paidStatus != "paid" || month.disputeOpen

/** Справка в месяце: если справка не действует и не требуется — «не нужен (12+)». */
private fun certMonthText(month: ClientMonth): String {
    // valid — по факту справки, даже если она не обязательна.
    if (month.certState == "valid" || month.certRequired != false)
        // Explicit false is the only value of certRequired that can reach the "not needed" text,
        // and only when the state is not "valid".
        return certMonthStateText(month)
    return "энтеробиоз не нужен (12+)"
}

/**
 * Only "valid" and "expired" have their own wording, each with or without a date. Any other state,
 * including null, reads "справки нет".
 */
private fun certMonthStateText(month: ClientMonth): String = when (month.certState) {
    "valid" -> month.certValidTo
        ?.let { "энтеробиоз до ${formatDate(it)}" } ?: "энтеробиоз в порядке"
    "expired" -> month.certValidTo
        ?.let { "справка истекла ${formatDate(it)}" } ?: "справка истекла"
    else -> "справки нет"
}

/** Маленькая квадратная кнопка-иконка с рамкой. */
@Composable
private fun SquareIconButton(
    resource: DrawableResource,
    description: String,
    onClick: () -> Unit,
) {
    // The shape is used for both clip and border, so the border and the click area follow the same
    // rounded corners.
    val shape = RoundedCornerShape(PoolCornerSmall)
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(shape)
            .border(1.dp, Divider, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is fixed at 20 dp inside the 40 dp box and always tinted Ink, whatever the
        // drawable's own colours.
        Icon(
            painterResource(resource),
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = Ink,
        )
    }
}

// This part draws the photo consent row: the consent state, its tag, and the allow and deny buttons.
@Composable
private fun PhotoConsentRow(allowed: Boolean?, onSet: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text("Съёмка", Modifier.width(96.dp).padding(top = 2.dp), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Consent is three-state: true allowed, false refused, and null means the parent was
            // never asked.
            val label = when (allowed) { true -> "съёмка разрешена"; false -> "отказ от съёмки"; null -> "не спрашивали" }
            val status = when (allowed) { true -> RowStatus.Ok; false -> RowStatus.Crit; null -> RowStatus.Wait }
            Tag(label, status)
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The button for the current value is disabled. With null both buttons are
                // enabled, so either choice sets the first answer.
                PoolButton("Разрешена", { onSet(true) }, PoolButtonVariant.Ghost, enabled = allowed != true, compact = true)
                PoolButton("Отказ", { onSet(false) }, PoolButtonVariant.Ghost, enabled = allowed != false, compact = true)
            }
            Text(
                "Со слов родителя. Тренер увидит эту отметку, когда будет отправлять фото.",
                Modifier.padding(top = 4.dp),
                color = Neutral700,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

@Composable
private fun EditAthleteDialog(
    name: String,
    birthYear: Int?,
    onSave: (last: String, first: String, middle: String, birthYear: Int?) -> Unit,
    onClose: () -> Unit,
) {
    // Both fields are remembered without keys, so they keep the typed text even if name or
    // birthYear change while the dialog is open.
    var nm by remember { mutableStateOf(name) }
    var bdy by remember { mutableStateOf(birthYear?.toString() ?: "") }
    // The full name is split on runs of whitespace. The first word is the last name, the second
    // the first name, and all the rest joined by spaces the middle name, e.g. "A B C D" becomes
    // last "A", first "B", middle "C D".
    val parts = nm.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    // A blank year is allowed and saved as null; otherwise it must parse and lie within
    // 1920..2100.
    val yearOk = bdy.isBlank() || bdy.toIntOrNull()?.let { it in 1920..2100 } == true
    PoolDialog("Карточка ребёнка", onClose, actions = {
        PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
        PoolButton("Сохранить", onClick = {
            onSave(parts.getOrElse(0) { "" }, parts.getOrElse(1) { "" },
                parts.drop(2).joinToString(" "), bdy.toIntOrNull())
        }, enabled = parts.size >= 2 && yearOk)
    }) {
        PoolField(nm, { nm = it }, "Фамилия, имя, отчество")
        Spacer(Modifier.height(12.dp))
        // Input keeps digits only and at most four, so a year field can never hold more than four
        // characters.
        PoolField(bdy, { bdy = it.filter { c -> c.isDigit() }.take(4) },
            "Год рождения", keyboardType = KeyboardType.Number)
    }
}

@Composable
fun LoginPhoneDialog(
    who: String,
    current: String,
    family: Boolean,
    busy: Boolean,
    error: String?,
    onSave: (String?) -> Unit,
    onClose: () -> Unit,
) {
    // The new phone starts empty each time the dialog enters composition; the current number is
    // only compared against, never prefilled.
    var phone by remember { mutableStateOf("") }
    // Тот же номер, что уже стоит, — сохранять нечего.
    val duplicates = phone.isNotEmpty() && phone == phoneDigits(current)
    // Не закрываем во время занятой операции.
    PoolDialog("Номер для входа: $who", onDismiss = { if (!busy) onClose() }, actions = {
        PoolButton("Отмена", onClose, PoolButtonVariant.Secondary, enabled = !busy)
        PoolButton("Сменить", onClick = { onSave(phoneForServer(phone)) },
            enabled = !busy && phoneComplete(phone) && !duplicates)
    }) {
        // The explanation differs for an account with no login phone; the extra family line
        // appears only when a phone exists and family is true.
        if (current.isEmpty()) {
            Text("Сейчас номера нет — спортсмен вообще не сможет войти. "
                + "Сверьте его номер в журнале и внесите здесь.",
                color = Neutral700, fontSize = 13.sp)
        } else {
            Text("Номер этого спортсмена внесён в журнал. "
                + "Если не помните — открыть его можно только там.",
                color = Neutral700, fontSize = 13.sp)
            if (family) Text("Вносить нужно тот самый номер, "
                + "с которого спортсмен пишет в журнале — не подстрочника.",
                color = Neutral700, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        // The entered text is checked with phoneComplete and phoneDigits, and converted with
        // phoneForServer only when Сменить is pressed.
        PoolField(phone, { phone = it }, phonePlaceholder,
            keyboardType = KeyboardType.Phone)
        // The duplicate warning takes priority. A server error is shown only once the number is
        // complete, so a partial number hides it.
        when {
            duplicates -> {
                Spacer(Modifier.height(8.dp))
                Text("Это номер, с которого спортсмен уже заходит", color = Color.Red, fontSize = 14.sp)
            }
            // Пока номер не набран целиком, ошибку не показываем.
            phoneComplete(phone) -> if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = Color.Red, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        // This closing note is always shown below the field, whatever the busy or error state.
        Text("Сохранённый номер входа вернуть на экран никто не может — только сменить. "
            + "Спортсмен получит код в Telegram. Пока номер не подтверждён, клуб по нему "
            + "найти не сможет — а значит, и квотировать.", color = Neutral700, fontSize = 12.sp)
    }
}
