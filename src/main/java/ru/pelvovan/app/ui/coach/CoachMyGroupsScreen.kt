/*
 * Builds the rows of the coach's own-groups list and the small handlers behind their dialogs.
 * CoachMyGroupItem reads one CoachState snapshot and maps it onto GroupRow. GroupRow draws the
 * card header, the tags, the group buttons and the photo-send status, and when expanded it draws
 * one MemberRow per member. Most row buttons do not call the view model; they write the chosen
 * group or member into a MutableState supplied by the caller. The confirm handlers at the top then
 * call CoachViewModel and set that state back to null. Phone change and password reset instead
 * launch a task in a coroutine scope, passing along the in-flight, error and info states.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.AbsenceFlag
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_camera
import ru.pelvovan.app.resources.ic_caret_right
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_paper_plane_right
import ru.pelvovan.app.resources.ic_plus
import ru.pelvovan.app.ui.admin.scheduleLine
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import androidx.compose.foundation.layout.width
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.CertChip
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.resources.ic_chat_circle
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.ui.common.BirthdayMark

/**
 * Starts a parent phone change for one member as a ParentPhoneChangeTask. All progress, error and
 * result reporting goes through the MutableStates handed to the task, so this function returns
 * before anything is saved.
 */
internal fun onContactPhoneSave(
    member: GroupMember,
    scope: CoroutineScope,
    model: CoachViewModel,
    actionInFlight: MutableState<Boolean>,
    actionError: MutableState<String?>,
    selectedMember: MutableState<GroupMember?>,
    actionInfo: MutableState<String?>,
    phone: String?,
): Unit {
    // A member with no parent contact has nothing to change, so the function returns without
    // launching and without setting actionError.
    val contactId = member.contactId ?: return

    // The task runs in the caller's scope, not in the click handler, so cancelling that scope also
    // cancels a save that has not finished.
    scope.launch {
        // A null phone is sent as an empty string. Clearing the field therefore submits "" instead
        // of skipping the call.
        ParentPhoneChangeTask(model, contactId, phone.orEmpty(), actionInFlight, actionError, selectedMember, actionInfo).run()
    }
}

/**
 * Draws the two action buttons of the password-reset dialog. Cancel only clears selectedMember.
 * Reset hands all the states to resetMember. Here actionInfo holds a pair of strings, unlike the
 * plain string used by the phone flow.
 */
@Composable
internal fun passwordDialogBody(
    member: GroupMember,
    scope: CoroutineScope,
    model: CoachViewModel,
    token: String,
    selectedMember: MutableState<GroupMember?>,
    actionInFlight: MutableState<Boolean>,
    actionError: MutableState<String?>,
    actionInfo: MutableState<Pair<String, String>?>,
): Unit {
    // Both buttons read actionInFlight, so while a reset is running neither one can be pressed.
    PoolButton(
        text = "Отмена",
        onClick = { selectedMember.value = null },
        variant = PoolButtonVariant.Secondary,
        enabled = !isPending(actionInFlight),
    )
    // Disabling Reset while a request is pending stops a second tap from starting a parallel
    // ParentPasswordResetTask for the same contact.
    PoolButton(
        text = "Сбросить",
        onClick = {
            resetMember(member, scope, model, selectedMember, actionInFlight, token, actionError, actionInfo)
        },
        enabled = !isPending(actionInFlight),
    )
}

/**
 * Same guard-then-launch shape as onContactPhoneSave, with the session token passed to the task.
 */
private fun resetMember(
    member: GroupMember,
    scope: CoroutineScope,
    model: CoachViewModel,
    selectedMember: MutableState<GroupMember?>,
    actionInFlight: MutableState<Boolean>,
    token: String,
    actionError: MutableState<String?>,
    actionInfo: MutableState<Pair<String, String>?>,
): Unit {
    // Without a contactId there is no parent account to reset, so the tap does nothing and the
    // dialog stays open.
    val contactId = member.contactId ?: return

    scope.launch {
        // The task receives selectedMember, so it is the task, not this function, that decides
        // whether the dialog closes.
        ParentPasswordResetTask(model, contactId, actionInFlight, actionError, token, actionInfo, selectedMember).run()
    }
}

/**
 * Sends the text to every member of the group by group id. Unlike the other confirm handlers it
 * clears no dialog state; closing the dialog is left to the caller.
 */
internal fun onMessageSend(model: CoachViewModel, group: Group, text: String): Unit {
    model.messageGroup(group.id, text)
}

/**
 * Calls the view model and then clears selectedGroup, which closes the capacity dialog at once,
 * without waiting for the save. maxMembers is not checked here; CapacityDialog only enables Save
 * for values from 1 to 60.
 */
internal fun onCapacityConfirm(
    model: CoachViewModel,
    group: Group,
    selectedGroup: MutableState<Group?>,
    maxMembers: Int,
): Unit {
    model.setCapacity(group.id, maxMembers)
    selectedGroup.value = null
}

/**
 * Reminds the parents of one member. kinds is passed through unchanged, for example
 * listOf("payment", "cert") when both are due.
 */
internal fun onRemindConfirm(
    model: CoachViewModel,
    member: GroupMember,
    memberForReminder: MutableState<GroupMember?>,
    kinds: List<String>,
): Unit {
    // The member id is wrapped in a one-element list, so a single reminder and a bulk reminder use
    // the same view model call.
    model.remindParents(kinds, listOf(member.id))
    memberForReminder.value = null
}

/**
 * Bulk reminder for the unpaid members that GroupRow collected. It always uses only the "payment"
 * kind, so certificate reminders never go out in bulk.
 */
internal fun onRemindAllConfirm(
    model: CoachViewModel,
    members: List<GroupMember>,
    pendingGroupMembers: MutableState<Pair<Group, List<GroupMember>>?>,
): Unit {
    // For example, three unpaid members become listOf("payment") and their three ids, sent in one
    // call; then the pending pair is cleared to close the dialog.
    model.remindParents(listOf("payment"), members.map { it.id })
    pendingGroupMembers.value = null
}

/**
 * Раскрывающаяся карточка группы тренера: название, расписание, теги,
 * действия группы, состояние отправки фото и, в раскрытом виде, состав.
 */
@Composable
private fun GroupRow(
    group: Group,
    expanded: Boolean,
    members: List<GroupMember>,
    loading: Boolean,
    failed: Boolean,
    onRetry: () -> Unit,
    onToggle: () -> Unit,
    /** Что сейчас происходит с отправкой фото этой группы ([MediaJob]). */
    mediaJob: MediaJob?,
    /** Уже отправленные фото в эту группу. */
    mediaSent: List<MediaPost>,
    /** Фото готовится — кнопка «Фото группе» в это время неактивна. */
    mediaPreparing: Boolean,
    /** Открыть выбор фото под эту группу. */
    onMedia: () -> Unit,
    /** «Повторить» после сбоя отправки. */
    onMediaRetry: () -> Unit,
    /** «Отозвать» уже отправленное фото. */
    onMediaRevoke: (MediaPost) -> Unit,
    onAddChild: (() -> Unit)? = null,
    onCapacity: (() -> Unit)? = null,
    onMessage: (() -> Unit)? = null,
    onParentPhone: ((GroupMember) -> Unit)? = null,
    onParentReset: ((GroupMember) -> Unit)? = null,
    onMove: ((GroupMember) -> Unit)? = null,
    onWrite: ((GroupMember) -> Unit)? = null,
    absence: (String) -> AbsenceFlag? = { null },
    onAbsence: ((GroupMember) -> Unit)? = null,
    payMonth: String? = null,
    reminding: Boolean = false,
    remindedToday: (String, String) -> Boolean = { _, _ -> false },
    onRemind: (GroupMember) -> Unit = {},
    onRemindAll: (List<GroupMember>) -> Unit = {},
) {
    // The whole card is clickable and toggles the expansion. The buttons inside handle their own
    // taps.
    Column(
        modifier = Modifier
            .coachCard()
            .clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // — Шапка: название, расписание и стрелка раскрытия.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title column the remaining width, which keeps the caret icon
            // pinned to the right edge.
            Column(Modifier.weight(1f)) {
                Text(group.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    scheduleLine(group),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            // The caret turns 90 degrees when the card is expanded, and its content description
            // switches between collapse and show.
            Icon(
                painterResource(Res.drawable.ic_caret_right),
                if (expanded) "Свернуть" else "Показать состав",
                modifier = Modifier
                    .size(20.dp)
                    .graphicsLayer { rotationZ = if (expanded) 90f else 0f },
                tint = Neutral600,
            )
        }
        // — Теги группы: годы рождения и заполненность.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(top = 8.dp),
        ) {
            // An empty birthYears list is treated like null, so no empty "г. р." tag is drawn.
            val years = group.birthYears?.takeIf { it.isNotEmpty() }
            // Years are sorted ascending before joining; for example, [2016, 2014] becomes "2014,
            // 2016 г. р.".
            if (years != null) Tag("${years.sorted().joinToString(", ")} г. р.", RowStatus.Info)
            // The fill tag switches to Wait only when free is exactly 0; for example, 12 of 12
            // with free 0 shows Wait, and 10 of 12 shows Ok.
            Tag(
                "записано ${group.enrolled} из ${group.capacity}",
                if (group.free == 0) RowStatus.Wait else RowStatus.Ok,
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(top = 4.dp),
        ) {
            // The photo button is always shown, unlike the nullable actions below, but it is
            // disabled while a photo is being prepared.
            PoolButton(
                "Фото группе", onMedia,
                variant = PoolButtonVariant.Ghost, enabled = !mediaPreparing,
                icon = Res.drawable.ic_camera,
            )
            // Each optional group action is drawn only when its callback is non-null.
            // CoachMyGroupItem hides an action by passing null.
            if (onAddChild != null) PoolButton(
                "Добавить ребёнка", onAddChild,
                variant = PoolButtonVariant.Ghost,
                icon = Res.drawable.ic_plus,
            )
            if (onMessage != null) PoolButton(
                "Написать группе", onMessage,
                variant = PoolButtonVariant.Ghost,
                icon = Res.drawable.ic_paper_plane_right,
            )
            // The label shows the capacity in the current group value, so it updates once the
            // group is reloaded with the new number.
            if (onCapacity != null) PoolButton(
                "Наполняемость: ${group.capacity}", onCapacity,
                variant = PoolButtonVariant.Ghost,
            )
        }
        // Сразу под кнопками — состояние отправки фото ([MediaJob]).
        MediaLines(mediaJob, mediaSent, onMediaRetry, onMediaRevoke)

        // The member list and its loading or error states are composed only while the card is
        // expanded.
        if (expanded) {
            Spacer(Modifier.height(12.dp))
            // The order of these cases matters. The spinner and the error replace the list only
            // when no members are cached. With loading true and 5 cached members, the 5 members
            // stay visible during the reload.
            when {
                loading && members.isEmpty() -> Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp), color = Cyan700, strokeWidth = 2.dp,
                    )
                    Text(
                        "Смотрим, кто записан…", color = Neutral700,
                        fontSize = 14.sp, lineHeight = 19.sp,
                    )
                }
                failed && members.isEmpty() -> Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Состав не загрузился", Modifier.weight(1f),
                        color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                    )
                    PoolButton("Повторить", onRetry, variant = PoolButtonVariant.Secondary)
                }
                members.isEmpty() -> Text(
                    "В группе пока никого", color = Neutral700,
                    fontSize = 14.sp, lineHeight = 19.sp,
                )
                else -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Неоплатившие за месяц и кнопка «напомнить» им всем разом.
                    val unpaid = members.filter { it.payStatus == "unpaid" }
                    // The unpaid block appears only if at least one member has payStatus "unpaid".
                    // For example, 3 of 12 unpaid gives "…: не оплачен у 3 из 12", with "Этот
                    // месяц" used when payMonthTitle returns null.
                    if (unpaid.isNotEmpty()) Column {
                        Text(
                            "${payMonthTitle(payMonth) ?: "Этот месяц"}: не оплачен у " +
                                "${unpaid.size} из ${members.size}",
                            color = Magenta700,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 19.sp,
                        )
                        // The button passes the unpaid list from this composition. It is disabled
                        // while any reminder is being sent.
                        PoolButton(
                            "Напомнить всем, у кого не оплачено",
                            { onRemindAll(unpaid) },
                            variant = PoolButtonVariant.Secondary,
                            enabled = !reminding,
                            icon = Res.drawable.ic_megaphone,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                    // Members are numbered from 1 in the order the list holds them.
                    members.forEachIndexed { i, m ->
                        // Звонок и сброс доступа — только у участников с контактом родителя.
                        val onPhone = onParentPhone
                            ?.takeIf { m.contactId != null }
                            ?.let { { it(m) } }
                        val onReset = onParentReset
                            ?.takeIf { m.contactId != null }
                            ?.let { { it(m) } }
                        // Move and write are not limited to members with a parent contact, unlike
                        // the phone and reset callbacks just above.
                        val onMoveMember = onMove?.let { { it(m) } }
                        val onWriteMember = onWrite?.let { { it(m) } }
                        // Each group-level callback is bound to m as a zero-argument lambda.
                        // remindedToday becomes a one-argument check that calls the group function
                        // with (kind, member id), in that order.
                        MemberRow(
                            number = i + 1,
                            member = m,
                            onPhone = onPhone,
                            onReset = onReset,
                            onMove = onMoveMember,
                            onWrite = onWriteMember,
                            absence = absence(m.id),
                            onAbsence = onAbsence?.let { { it(m) } },
                            payMonth = payMonth,
                            reminding = reminding,
                            remindedToday = { kind -> invokeForMember(remindedToday, m, kind) },
                            onRemind = { onRemind(m) },
                        )
                    }
                }
            }
        }
    }
}

/** Передаёт обработчику строки группы вид действия и id участника. */
private fun invokeForMember(function: (String, String) -> Boolean, member: GroupMember, kind: String): Boolean =
    function(kind, member.id)

/**
 * CapacityDialog — простая форма: одно число (сколько детей помещается). Остальная
 * загрузка группы (сколько сейчас записано) показана подписью — без сложных полей.
 */
@Composable
fun CapacityDialog(group: Group, onSave: (Int) -> Unit, onClose: () -> Unit) {
    // The text is seeded from group.capacity on first composition only. Later changes to group do
    // not reset what the user has typed.
    var text by remember { mutableStateOf(group.capacity.toString()) }
    // An empty or non-numeric field gives null, which disables Save.
    val value = text.toIntOrNull()
    // The field keeps at most two digits, so values up to 99 can be typed. Only 1 through 60 pass:
    // "0", "00" and "75" are rejected.
    val canSave = value != null && value in 1..60

    // Save passes the number to onSave and does not close the dialog itself; closing is up to
    // onSave or onClose.
    PoolDialog(
        title = "Наполняемость",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Сохранить", onClick = { value?.let(onSave) }, enabled = canSave)
        },
    ) {
        Text(
            "${group.name} · записано ${group.enrolled}",
            color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(12.dp))
        // The error shows only for a non-empty invalid value. For example, "75" shows "От 1 до
        // 60", while an empty field just disables Save with no message.
        PoolField(
            value = text,
            // фильтруем ввод и ограничиваем двухзначным числом — поле для «сколько детей»
            onValueChange = { raw -> text = raw.filter(Char::isDigit).take(2) },
            label = "Сколько детей помещается",
            keyboardType = KeyboardType.Number,
            error = if (text.isNotEmpty() && !canSave) "От 1 до 60" else null,
        )
        Spacer(Modifier.height(8.dp))
        // The note tells the coach that lowering capacity below the enrolled count removes nobody;
        // the dialog itself sends only the new number.
        Text(
            "Новое число сразу действует на все будущие тренировки группы. " +
                "Меньше записанных — никого не снимем, просто не будем брать новых.",
            color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
        )
    }
}

/**
 * Decides which reminder, contact and management buttons a member gets from its own data and from
 * which callbacks are non-null. A null callback hides its button, and the gating rules are applied
 * here, not by the caller.
 */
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
        // The fixed 26dp number column keeps names aligned whether the number has one or two
        // digits.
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
                Text(
                    member.fullName, modifier = Modifier.weight(1f),
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.SemiBold, color = Ink, lineHeight = 20.sp
                )
                // The birthday mark is drawn only when the member's birthday flag is true.
                if (member.birthday) BirthdayMark()
            }
            // Строка 2: 2023 г. р.
            member.birthYear?.let { y ->
                Text(
                    "$y г. р.", fontSize = 13.sp,
                    color = Neutral700, lineHeight = 17.sp
                )
            }
            Spacer(Modifier.height(6.dp))
            // Статусы — под этими двумя строками. FlowRow кладёт чипы в одну строку, пока есть
            // место, и переносит остальные.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // today() is read on each composition, so the certificate chip re-evaluates its
                // expiry against the current date.
                CertChip(
                    member.certValidTo,
                    today(),
                    required = member.certRequired,
                    cleared = member.cleared,
                    healthStatus = member.healthStatus
                )
                // PayTag gets payMonth, so the payment chip can name the month it refers to.
                PayTag(member.payStatus, payMonth)
            }
            // The absence mark replaces the "Не ходит?" button, because askAbsence below is null
            // once an absence exists.
            if (absence != null) AbsenceMark(absence, onAbsence, Modifier.padding(top = 6.dp))
            // «Напомнить родителю» — только когда задан месяц оплаты и есть что напомнить:
            // неоплата или справка.
            val paymentDue = member.payStatus == "unpaid"
            // A certificate reminder is due when certToRemind says so from the certificate date,
            // requirement, clearance and health status.
            val certDue = certToRemind(
                member.certValidTo,
                member.certRequired,
                member.cleared,
                member.healthStatus,
            )
            // Without payMonth no reminder button appears at all, even for an unpaid member.
            if (payMonth != null && (paymentDue || certDue)) {
                PoolButton(
                    "Напомнить родителю",
                    onClick = onRemind,
                    variant = PoolButtonVariant.Ghost,
                    enabled = !reminding,
                    compact = true,
                    icon = Res.drawable.ic_megaphone,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // О чём родителю уже напомнили сегодня.
                val sent = buildList {
                    // Only kinds that are due now are listed. Paid with a due certificate already
                    // reminded gives "Сегодня напомнили о справке"; both give "об оплате и о
                    // справке".
                    if (paymentDue && remindedToday("payment")) add("об оплате")
                    if (certDue && remindedToday("cert")) add("о справке")
                }
                if (sent.isNotEmpty()) {
                    Text(
                        "Сегодня напомнили ${sent.joinToString(" и ")}",
                        fontSize = 12.5.sp, color = Neutral700, lineHeight = 16.sp,
                    )
                }
            }
            // Контакт родителя одной строкой: имя · телефон.
            val pName = member.contactName?.takeIf { it.isNotBlank() }
            // Blank name or phone strings count as missing, so they add no empty segment or
            // separator.
            val pPhone = member.contactPhone?.takeIf { it.isNotBlank() }
            val pPhonePretty = pPhone?.let { formatPhone(it) }
            // With only a phone, the line is just the formatted phone; with neither value it is
            // empty and skipped below.
            val contactStr = listOfNotNull(pName, pPhonePretty).joinToString(" · ")
            if (contactStr.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    contactStr, fontSize = 13.sp,
                    color = Neutral700, lineHeight = 17.sp
                )
            }
            // This row exists if there is a phone to call or a write callback; either button can
            // appear alone.
            if (pPhone != null || onWrite != null) {
                FlowRow(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The call lambda is remembered per phone value. Every non-digit is dropped
                    // and "tel:+" is prefixed, so "+1 (234) 56" becomes "tel:+123456".
                    if (pPhone != null) {
                        // В ссылку tel: идут только цифры номера.
                        val call = remember(pPhone) {
                            { openUrl("tel:+" + pPhone.filter { it.isDigit() }) }
                        }
                        PoolButton(
                            "Позвонить",
                            onClick = call,
                            variant = PoolButtonVariant.Ghost,
                            compact = true,
                            icon = Res.drawable.ic_phone,
                        )
                    }
                    // The write button appears only if the caller supplied onWrite.
                    onWrite?.let {
                        PoolButton(
                            "Написать",
                            onClick = it,
                            variant = PoolButtonVariant.Ghost,
                            compact = true,
                            icon = Res.drawable.ic_chat_circle,
                        )
                    }
                }
            }
            // «Не ходит?» — только пока отметки об отсутствии нет.
            val askAbsence = if (onAbsence != null && absence == null) onAbsence else null
            // The management row is composed only when at least one of its four buttons will be
            // shown, so no empty padded row appears.
            if (onPhone != null || onReset != null || onMove != null || askAbsence != null) {
                // Управление учеником: перевод, смена номера, сброс пароля, «Не ходит?».
                FlowRow(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Buttons appear in a fixed order: move, change number, reset password, then
                    // "Не ходит?".
                    onMove?.let {
                        PoolButton(
                            "Перевести",
                            onClick = it,
                            variant = PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                    onPhone?.let {
                        PoolButton(
                            "Сменить номер",
                            onClick = it,
                            variant = PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                    onReset?.let {
                        PoolButton(
                            "Сбросить пароль",
                            onClick = it,
                            variant = PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                    // askAbsence is non-null only with an absence callback and no existing absence
                    // flag.
                    if (askAbsence != null) {
                        PoolButton(
                            "Не ходит?",
                            onClick = askAbsence,
                            variant = PoolButtonVariant.Ghost,
                            compact = true,
                        )
                    }
                }
            }
        }
    }
}
/** Идёт ли запрос по родителю: кнопки диалога в это время неактивны. */
private fun isPending(state: MutableState<Boolean>): Boolean = state.value

/**
 * Строка списка «Мои группы» — [GroupRow] с действиями. Менять группу можно только свою;
 * телефон и пароль родителя, перевод и переписка — только в своих группах.
 */
@Composable
internal fun CoachMyGroupItem(
    index: Int,
    groups: List<Group>,
    state: State<CoachState>,
    viewModel: CoachViewModel,
    onAddChild: ((Group) -> Unit)?,
    activeCount: Int,
    focusId: MutableState<String?>,
    capacityGroup: MutableState<Group?>,
    messageGroup: MutableState<Group?>,
    errorText: MutableState<String?>,
    phoneMember: MutableState<GroupMember?>,
    resetMember: MutableState<GroupMember?>,
    moveChild: MutableState<Pair<Group, GroupMember>?>,
    chatChild: MutableState<Pair<Group, GroupMember>?>,
    absenceMember: MutableState<GroupMember?>,
    revokePost: MutableState<MediaPost?>,
    remindMember: MutableState<GroupMember?>,
    remindAll: MutableState<Pair<Group, List<GroupMember>>?>,
) {
    // index must be a valid position in groups; an index out of range throws.
    val g = groups[index]
    // One state snapshot feeds every derived value below, so they all agree within a composition.
    val s = state.value
    // The target gives both keys: jobKey for the running send and feedKey for already-sent posts,
    // which are filtered to this target.
    val target = MediaTarget(g.id, g.name)
    // Пока свой id не известен, группу считаем своей для записи, наполняемости и сообщения.
    val mine = s.myId == null || g.coachId == s.myId
    // mine allows group-level actions while myId is unknown; own needs a known id. For example,
    // with myId null, adding, capacity and messaging show, but phone, reset, move and write are
    // hidden.
    val own = s.myId != null && g.coachId == s.myId
    // Callbacks are remembered with their group or view model as keys so GroupRow gets stable
    // lambdas. takeIf turns each denied action into null, which hides its button. Move also needs
    // at least two active groups, and the absence action waits for absenceReady.
    GroupRow(
        group = g,
        expanded = focusId.value == g.id,
        members = s.groupMembers[g.id].orEmpty(),
        loading = g.id in s.membersLoading,
        failed = g.id in s.membersFailed,
        onRetry = remember(viewModel, g) { LoadGroupMembersAction(viewModel, g) },
        onToggle = remember(g, viewModel) { ToggleGroupOpenAction(g, viewModel, focusId) },
        mediaJob = s.mediaJobs[target.jobKey],
        mediaSent = s.mediaFeed[target.feedKey].orEmpty().sentFor(target),
        mediaPreparing = s.mediaPreparing,
        onMedia = remember(viewModel, target) { OpenMediaSendAction(viewModel, target) },
        onMediaRetry = remember(viewModel, target) { RetryMediaAction(viewModel, target) },
        onMediaRevoke = remember { RevokingMediaAction(revokePost) },
        onAddChild = onAddChild?.let { add -> remember(add, g) { AddGroupAction(add, g) } }?.takeIf { mine },
        onCapacity = remember(g) { { capacityGroup.value = g } }.takeIf { mine },
        onMessage = remember(g) { { messageGroup.value = g } }.takeIf { mine },
        onParentPhone = remember { { m: GroupMember -> errorText.value = null; phoneMember.value = m } }.takeIf { own },
        onParentReset = remember { { m: GroupMember -> errorText.value = null; resetMember.value = m } }.takeIf { own },
        // Переводить есть куда, только если своих групп хотя бы две.
        onMove = remember(g) { MoveMemberAction(g, moveChild) }.takeIf { own && activeCount >= 2 },
        onWrite = remember(g, viewModel) { ChatWithMemberAction(g, viewModel, chatChild) }.takeIf { own },
        absence = remember(state) { AbsenceLookup(state) },
        onAbsence = remember { AbsentMemberAction(absenceMember) }.takeIf { s.absenceReady },
        payMonth = s.payMonth,
        reminding = s.reminding,
        remindedToday = remember(state) { RemindedTodayCheck(state) },
        onRemind = remember { { m: GroupMember -> remindMember.value = m } },
        onRemindAll = remember(g) { { unpaid: List<GroupMember> -> remindAll.value = g to unpaid } },
    )
}
