/*
 * Compose screens and dialogs for the second-parent feature. A main parent can invite a second
 * parent by a phone-bound link, answer incoming access requests, and remove linked guardians. A
 * second parent can ask for access, follow or renew those asks, accept a pasted invite link, or
 * stop seeing a child. ClientGuardiansScreen collects ClientViewModel state, keeps which dialog is
 * open in local MutableStates, and builds its LazyColumn through clientGuardiansList, which adds
 * one GuardiansSection per athlete plus the asked items. Taps go to view model methods. Results
 * come back through guardians, guardianLinks, guardianLinkShown and guardianBusy, and most action
 * buttons are disabled while guardianBusy is true.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.Composable
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.data.remote.Athlete
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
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
import ru.pelvovan.app.data.remote.Guardian
import ru.pelvovan.app.data.remote.GuardianAccessRequest
import ru.pelvovan.app.data.remote.GuardianInvite
import ru.pelvovan.app.data.remote.GuardianInviteCreated
import ru.pelvovan.app.data.remote.GuardiansResponse
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.Magenta100
import ru.pelvovan.app.core.design.Magenta300
import ru.pelvovan.app.data.remote.SecondParentMatch
import androidx.compose.foundation.lazy.LazyListScope
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.GuardianAsked
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import ru.pelvovan.app.core.design.Magenta700
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.shareText
import androidx.compose.foundation.layout.Box
import kotlin.collections.listOfNotNull
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.Divider
import ru.pelvovan.app.core.design.PoolCornerSmall
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextAlign
import ru.pelvovan.app.core.design.ScreenHeader

/** Предупреждение перед выдачей доступа: номер телефона не проверяется. */
const val GuardianAskCaution = "Дайте доступ, только если узнаёте этого человека: номер телефона бассейн не проверяет."

/** Пометка «второй родитель» под именем спортсмена. */
@Composable
fun GuardedNote(athlete: Athlete) {
    // A blank or missing mainParent counts as absent. With "Анна" the note reads "Вы — второй
    // родитель. Основной: Анна"; without a name it stops after the first sentence.
    val guard = athlete.mainParent?.takeIf { it.isNotBlank() }
    NoteText("Вы — второй родитель" + (if (guard != null) ". Основной: $guard" else ""), Cyan700)
}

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
    // GuardiansResponse carries guardians, invites and requests for all athletes at once, so each
    // list is narrowed to this athlete's id first. An athlete with none of them gets only the
    // notice and the invite button.
    val guardianList = guardians.guardians.filter { it.athleteId == athlete.id }
    val inviteList = guardians.invites.filter { it.athleteId == athlete.id }
    val requestList = guardians.requests.filter { it.athleteId == athlete.id }
    Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
        SectionKicker(title)
        // nameAccusative fits the athlete's first name into the sentence. The rest is fixed text
        // saying what the second parent shares and what stays only with the main parent.
        val secondParentNote = "Второй родитель видит " +
            nameAccusative(athlete.firstName) +
            " так же, как вы: расписание, посещения, квитанции и оплату по QR, переписку с тренером, справки. Анкета, договор и документы — только у вас; уведомления о квитанциях и напоминания об оплате тоже приходят только вам."
        Text(
            text = secondParentNote,
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        // Pending requests are drawn before linked guardians. Each row gets lambdas bound to its
        // own request, so the approve and decline callbacks receive the request that was tapped.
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
                // weight(1f) gives the text column all the width the remove button leaves, so a
                // long name wraps instead of pushing the button out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    val formattedPhone = guardian.phone?.let { formatPhone(it) }
                    // The title falls back from a non-blank name to the formatted phone and then
                    // to an empty string, so a guardian with neither still gets a row.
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
                    // The phone goes into the subtitle only when the name was used as the title,
                    // so it never shows twice. With a name, a phone and createdAt the subtitle
                    // reads "<phone> · видит с <date>"; with neither part it is an empty line.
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
                // Each button is bound to its own guardian. In clientGuardiansList this callback
                // only records the guardian, which opens RemoveGuardianDialog, so nothing is
                // removed until that dialog is confirmed.
                PoolButton("Убрать", { onRemove(guardian) }, PoolButtonVariant.Ghost, true, !busy, true)
            }
        }
        for (invite in inviteList) {
            // links maps invite ids to the created-link data held in state. When an entry exists
            // the row can share or copy that link; otherwise it can only ask for a new one.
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
        // Like the remove buttons, the invite button is tied to !busy, so it cannot be pressed
        // again while an operation is running.
        PoolButton("Пригласить второго родителя", onInvite, PoolButtonVariant.Secondary, false, !busy, true)
    }
}

/**
 * Highlighted card for a SecondParentMatch. It always shows match.text, and only when canAsk is
 * true does it add the explanation and the ask-access button.
 */
@Composable
fun SecondParentBanner(match: SecondParentMatch, busy: Boolean, onAsk: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters here. The outer padding spaces the card from the screen edges, clip
    // and background fill the rounded shape, the border follows that shape, and the inner padding
    // insets the content.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 7.dp).clip(shape).background(Magenta100).border(1.dp, Magenta300, shape).padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(match.text, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
        if (match.canAsk) {
            // Fall back to a generic word when the child's name is missing or blank.
            val name = match.child?.trim()?.takeIf { it.isNotEmpty() } ?: "ребёнок"
            Text(
                "Попросите доступ: основной родитель получит запрос и ответит одним нажатием. Как только он даст доступ, $name появится в вашем списке — с расписанием, квитанциями и перепиской.",
                modifier = Modifier.padding(top = 6.dp),
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(10.dp))
            // While busy, the label switches to the sending text and the button is disabled, so a
            // second tap cannot fire onAsk again until busy clears.
            PoolButton(
                if (busy) "Отправляю…" else "Попросить доступ",
                onClick = onAsk,
                enabled = !busy,
                fullWidth = true,
            )
        }
    }
}

/**
 * Dialog form of the same match. The title names the child when a non-blank name is present and
 * picks the verb by gender; the buttons depend on canAsk.
 */
@Composable
fun SecondParentAskDialog(match: SecondParentMatch, busy: Boolean, onAsk: () -> Unit, onClose: () -> Unit) {
    val name = match.child?.trim()?.takeIf { it.isNotEmpty() }
    // "f" selects the feminine form and "m" the masculine; any other value, null included, gives
    // the neutral "записан(а)". For example, child "Маша" with "f" gives the title "Маша уже
    // записана".
    val verb = when (match.gender) {
        "f" -> "записана"
        "m" -> "записан"
        else -> "записан(а)"
    }
    PoolDialog(
        title = if (name == null) "Ребёнок уже записан" else "$name уже $verb",
        onDismiss = onClose,
        actions = {
            if (match.canAsk) {
                // With canAsk the dialog offers cancel and ask. Otherwise a single acknowledge
                // button just calls onClose.
                PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
                PoolButton(if (busy) "Отправляю…" else "Попросить доступ", onClick = onAsk, enabled = !busy)
            } else {
                PoolButton("Понятно", onClick = onClose)
            }
        },
    ) {
        DialogText(match.text)
        // The extra explanation appears only when asking is possible. It uses the generic word
        // when the child's name is missing.
        if (match.canAsk) {
            Spacer(Modifier.height(10.dp))
            DialogText(
                "Заявка в бассейн не нужна — её снимем, а основному родителю уйдёт запрос. Как только он даст доступ, ${name ?: "ребёнок"} появится в вашем списке и придёт уведомление.",
                color = Neutral700,
            )
        }
    }
}

@Composable
fun SecondParentAskHost(viewModel: ClientViewModel, state: ClientState) {
    // Renders nothing while askAccessFor is null, and the dialog stays composed for as long as it
    // is set.
    val ask = state.askAccessFor ?: return
    SecondParentAskDialog(
        match = ask.match,
        busy = state.guardianBusy,
        onAsk = { viewModel.askGuardianAccess(ask.requestId) },
        onClose = viewModel::closeAccessAsk,
    )
}

/**
 * Отправленные, но ещё не принятые запросы доступа — по ребёнку (1
 * запрос = 1 гвардиан). Активный запрос можно отменить, истёкший —
 * запросить ещё раз.
 */
fun LazyListScope.guardianAskedItems(
    asked: List<GuardianAsked>,
    busy: Boolean,
    /** Отменить ожидаемый запрос второго родителя (посланный, активный). */
    onCancel: (GuardianAsked) -> Unit,
    /** Перезапросить истёкший запрос. */
    onRenew: (GuardianAsked) -> Unit = {},
    /** Показывать кикер «Запрос доступа» над списком (даже при одном запросе). */
    kicker: Boolean = true,
) {
    // An empty list adds neither the kicker nor any rows, so the section disappears entirely.
    if (asked.isEmpty()) return
    // The kicker item has a fixed key. It uses the singular heading for exactly one ask and the
    // plural heading otherwise.
    if (kicker) item("asked-kicker") {
        Column(
            modifier = Modifier.padding(horizontal = PoolScreenPadding),
        ) {
            SectionKicker(
                if (asked.size == 1) "Запрос доступа" else "Запросы доступа",
            )
        }
    }
    for (guardian in asked) {
        // Keys come from each ask's id, so LazyColumn keeps item state tied to the same ask when
        // the list changes.
        item(key = "asked-" + guardian.id) {
            if (guardian.expired) {
                // Окно запроса истекло — предлагаем перезапросить.
                ExpiredAskRow(guardian, busy) { onRenew(guardian) }
                // return@item leaves only this item's lambda. An expired ask therefore shows just
                // the renew row, and the loop still adds items for the following asks.
                return@item
            }
            Column(
                modifier = Modifier.fillMaxWidth().poolBlock(),
            ) {
                // Текст сообщения родителю, а если его нет — общая фраза ожидания.
                val text = guardian.text?.takeIf { it.isNotBlank() }
                    ?: "Запрос доступа отправлен, ждём ответа."
                Text(
                    text,
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
                // Missing dates drop out of the join. If both are null, the note below falls back
                // to the plain waiting text.
                val meta = listOfNotNull(
                    guardian.createdAt?.let { "отправлен ${formatDate(it)}" },
                    guardian.expiresAt?.let { "ждём ответа до ${formatDate(it)}" },
                ).joinToString(" · ")
                NoteText(meta.ifBlank { "ждём ответа" }, color = Cyan700)
                // Пояснение: ребёнок не появляется в списке, пока
                // основной родитель не дал доступ.
                Text(
                    "Как только основной родитель даст доступ, ребёнок " +
                        "появится в вашем списке и придёт уведомление.",
                    modifier = Modifier.padding(top = 2.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
                // Отменить ожидаемый запрос.
                PoolButton(
                    "Отменить запрос",
                    onClick = { onCancel(guardian) },
                    variant = PoolButtonVariant.Ghost,
                    true,
                    enabled = !busy,
                    true,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

/**
 * Row for an ask whose reply window has passed: its own default text, dates in expired wording in
 * a magenta note, and a button that calls onRenew.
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
        Text(
            one.text?.takeIf { it.isNotBlank() }
                ?: "Запрос доступа устарел: основной родитель не ответил за две недели.",
            fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, color = Ink,
        )
        val meta = listOfNotNull(
            one.createdAt?.let { "отправлен ${formatDate(it)}" },
            one.expiresAt?.let { "срок ответа вышел ${formatDate(it)}" },
        ).joinToString(" · ")
        // The fallback is used when neither createdAt nor expiresAt is present. Magenta700 sets
        // the note apart from the cyan note on active asks.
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
 * One pending invite created by this parent. Its title follows the same name-or-phone rule as
 * guardian rows, and its buttons depend on whether the link is still held in state.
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
        Text(invite.name?.takeIf { it.isNotBlank() } ?: phone.orEmpty(),
            fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, color = Ink)
        // The note always starts with the pending status. The phone is added only when the name is
        // the title, and the expiry only when known, e.g. "приглашение ждёт ответа · <phone> ·
        // ссылка действует до <date>".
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
            // Share and copy reuse the link already held and are not tied to busy. Without a held
            // link, the only way to hand one over is to create a fresh invite.
            if (link != null) {
                PoolButton("Поделиться", { onShare(link) }, variant = PoolButtonVariant.Secondary,
                    compact = true)
                PoolButton("Скопировать ссылку", { onCopy(link) }, variant = PoolButtonVariant.Ghost,
                    compact = true)
            } else {
                PoolButton("Пригласить заново", onReinvite,
                    variant = PoolButtonVariant.Secondary, enabled = !busy, compact = true)
            }
            // Cancel is offered in both branches, whether or not the link is held.
            PoolButton("Отменить", onCancel, variant = PoolButtonVariant.Ghost,
                enabled = !busy, compact = true)
        }
    }
}

/**
 * Bundles the share and copy actions used by invite rows and the link dialog. remember keyed on
 * clipboard and viewModel rebuilds the lambdas only when one of them changes.
 */
@Composable
fun rememberGuardianLinkActions(viewModel: ClientViewModel): GuardianLinkActions {
    val clipboard = LocalClipboardManager.current
    return remember(clipboard, viewModel) {
        GuardianLinkActions(
            share = { link ->
                val text = link.text?.takeIf { it.isNotBlank() } ?: link.url
                // Copy the text when it could not be shared.
                if (!text.shareText()) {
                    // This fallback copies the same text share would have sent, which is the
                    // message if non-blank and otherwise the bare url. The copy action below
                    // always puts only link.url on the clipboard.
                    clipboard.setText(AnnotatedString(text))
                    viewModel.guardianLinkCopied()
                }
            },
            copy = { link ->
                clipboard.setText(AnnotatedString(link.url))
                viewModel.guardianLinkCopied()
            },
        )
    }
}

/**
 * Form for a new invite. It asks for the second parent's full name and phone, and the send button
 * needs a non-blank name, a phone that phoneComplete accepts, and no running operation.
 */
@Composable
fun InviteGuardianDialog(
    athlete: Athlete,
    busy: Boolean,
    onSend: (fio: String, phone: String) -> Unit,
    onClose: () -> Unit,
) {
    // Both fields are remembered inside the dialog, so they start empty each time it enters
    // composition.
    var fio by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // On send, the name is trimmed but the phone string is passed exactly as PhoneField left it.
    PoolDialog(
        title = "Пригласить второго родителя",
        onDismiss = onClose,
        actions = {
            PoolButton(text = "Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                text = if (busy) "Получаю…" else "Получить ссылку",
                onClick = { onSend(fio.trim(), phone) },
                enabled = fio.isNotBlank() && phoneComplete(phone) && !busy,
            )
        },
    ) {
        // The text names the child through nameAccusative and states the seven-day link period as
        // fixed wording.
        DialogText(
            "Бассейн выдаст ссылку на 7 дней — перешлите её в мессенджере. " +
                "По ней второй родитель придумает свой пароль и будет видеть ${nameAccusative(athlete.firstName)} " +
                "в кабинете и в приложении.",
            color = Neutral700,
        )
        Spacer(Modifier.height(12.dp))
        // Both fields are disabled while busy, so the values being sent cannot be edited during
        // the request.
        PoolField(
            value = fio,
            onValueChange = { fio = it },
            label = "ФИО второго родителя",
            placeholder = "Фамилия Имя Отчество",
            enabled = !busy,
        )
        Spacer(Modifier.height(10.dp))
        PhoneField(
            value = phone,
            onValueChange = { phone = it },
            label = "Его телефон",
            supportingText = "Ссылка сработает только для этого номера",
            enabled = !busy,
        )
    }
}

// Диалог после создания ссылки для второго родителя: сама ссылка, кнопки «Скопировать» и
// «Поделиться» и короткая памятка.
@Composable
internal fun GuardianLinkDialog(
    link: GuardianInviteCreated,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onClose: () -> Unit,
) {
    // Отметка «Скопировано» сбрасывается, когда приходит новая ссылка.
    var copied by remember(link.id) { mutableStateOf(false) }
    // Dismissing the dialog and pressing the done button both go to onClose.
    PoolDialog(
        title = "Ссылка готова",
        onDismiss = onClose,
        actions = {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                PoolButton("Готово", onClose, PoolButtonVariant.Secondary, compact = true)
                // After the first tap the label switches to the copied form and stays that way for
                // this link. copied resets only when a link with a different id arrives.
                PoolButton(
                    if (copied) "Скопировано" else "Скопировать",
                    onClick = {
                        onCopy()
                        copied = true
                    },
                    variant = PoolButtonVariant.Ghost,
                    compact = true,
                )
                PoolButton("Поделиться", onShare, compact = true)
            }
        },
    ) {
        DialogText(
            "Перешлите её второму родителю в мессенджере. Открыв ссылку, он придумает свой " +
                "пароль — или войдёт своим, если уже заходил в кабинет с этим номером, — и увидит ребёнка.",
            Neutral700,
        )
        Spacer(Modifier.height(12.dp))
        // The full url is shown in a bordered box on the paper background, separate from the
        // explanatory text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(PoolCornerSmall))
                .background(Paper)
                .border(1.dp, Divider, RoundedCornerShape(PoolCornerSmall))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                link.url,
                color = Ink,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The expiry and phone parts are joined with a comma. With both present the text begins
        // "Действует до <date>, только для номера <phone>. " before the fixed warning; with
        // neither, only the warning is shown.
        val details = listOfNotNull(
            link.expiresAt?.let { "Действует до ${formatDate(it)}" },
            link.phone?.let { "только для номера ${formatPhone(it)}" },
        ).joinToString(", ")
        DialogText(
            (if (details.isBlank()) "" else "$details. ") +
                "Бассейн ссылку не хранит: потеряется — нажмите «Пригласить заново», прежняя " +
                "перестанет работать.",
            Neutral700,
        )
    }
}

// Подтверждение удаления второго родителя.
@Composable
internal fun RemoveGuardianDialog(
    guardian: Guardian,
    athlete: Athlete?,
    busy: Boolean,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    // Имя родителя, а если его нет или оно пустое — номер телефона.
    val name = guardian.name?.takeIf { !it.isBlank() } ?: formatPhone(guardian.phone)
    // The dialog itself removes nothing: onConfirm does the work, and DialogConfirmRow receives
    // busy along with a destructive confirm.
    PoolDialog(
        title = "Убрать второго родителя?",
        onDismiss = onClose,
        actions = {
            DialogConfirmRow(
                cancelLabel = "Отмена",
                onCancel = onClose,
                confirmLabel = "Убрать",
                onConfirm = onConfirm,
                destructive = true,
                busy = busy,
            )
        },
    ) {
        // When the guardian's athlete was not found, the generic word "Спортсмен" stands in for
        // the first name.
        DialogText("${athlete?.firstName ?: "Спортсмен"}: $name больше не увидит ребёнка.")
    }
}

@Composable
private fun RemoveGuardianButtons(onCancel: () -> Unit, onRemove: () -> Unit, busy: Boolean) {
    PoolButton("Отмена", onCancel, PoolButtonVariant.Secondary)
    PoolButton("Убрать", onRemove, destructive = true, enabled = !busy)
}

@Composable
private fun ColumnScope.RemoveGuardianText(s: String, athlete: Athlete?) {
    val who = athlete?.firstName?.let(::nameAccusative) ?: "ребёнка"
    DialogText("$s больше не увидит $who в кабинете и приложении. Пригласить снова можно в любой момент.", Neutral700)
}

/**
 * Confirms that a second parent wants to stop seeing a child. The title uses the accusative name,
 * and the body can name the main parent.
 */
@Composable
fun LeaveGuardedDialog(athlete: Athlete, busy: Boolean, onConfirm: () -> Unit, onClose: () -> Unit) {
    PoolDialog(
        title = "Больше не видеть ${nameAccusative(athlete.firstName)}?",
        onDismiss = onClose,
        actions = { LeaveGuardedButtons(onClose, onConfirm, busy) },
    ) {
        val firstName = athlete.firstName
        val mainParent = athlete.mainParent?.takeIf { it.isNotBlank() }
        // The note carries its own leading space and the literal before it ends without one. The
        // sentence reads "У основного родителя (Анна) всё…" with a name and "У основного родителя
        // всё…" without.
        val mainParentNote = if (mainParent != null) " ($mainParent)" else ""
        DialogText(
            "$firstName пропадёт из вашего кабинета и приложения — вместе " +
                "с расписанием, квитанциями и перепиской. У основного родителя" +
                "$mainParentNote всё останется как было. Вернуть ребёнка можно " +
                "только новым приглашением от него.",
            Neutral700,
        )
    }
}

/**
 * Only the confirm button is disabled while busy; cancel stays enabled.
 */
@Composable
private fun LeaveGuardedButtons(onCancel: () -> Unit, onConfirm: () -> Unit, busy: Boolean) {
    PoolButton("Отмена", onCancel, PoolButtonVariant.Secondary)
    PoolButton("Больше не видеть", onConfirm, destructive = true, enabled = !busy)
}

/**
 * Keeps the pasted link in state remembered inside the dialog and passes both the value and a
 * setter to the private text and button composables, so they share one value.
 */
@Composable
fun AcceptInviteDialog(
    busy: Boolean,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
) {
    var link by remember { mutableStateOf("") }
    PoolDialog(
        title = "Ссылка от другого родителя",
        onDismiss = onClose,
        actions = { AcceptInviteButtons(onClose, onSend, busy, link) },
    ) { AcceptInviteText(busy, link) { link = it } }
}

@Composable
private fun AcceptInviteButtons(onClose: () -> Unit, onSend: (String) -> Unit, busy: Boolean, link: String) {
    PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
    // Accept needs a non-blank link and no running operation. The text goes to onSend whole and
    // untrimmed.
    PoolButton("Принять", { onSend(link) }, enabled = link.isNotBlank() && !busy)
}

@Composable
private fun ColumnScope.AcceptInviteText(busy: Boolean, link: String, setLink: (String) -> Unit) {
    DialogText(
        "Вас пригласили видеть ребёнка вторым родителем? Вставьте ссылку из сообщения целиком " +
            "— ребёнок появится в «Детях». Сработает, только если приглашение отправили на ваш номер.",
        Neutral700,
    )
    Spacer(Modifier.height(12.dp))
    // Multi-line with at least two lines, so a long pasted link stays visible. The field is
    // disabled while a request runs.
    PoolField(
        value = link,
        onValueChange = setLink,
        label = "Ссылка",
        placeholder = "https://…/invite/#…",
        singleLine = false,
        minLines = 2,
        enabled = !busy,
    )
}

// Tappable invite-link notice; calls the supplied click handler when tapped.
@Composable
fun AcceptInviteLink(onClick: () -> Unit) {
    // clickable comes before padding, so the whole row, padding included, reacts to taps.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp) // лёгкая (не «кнопка») ссылка, но с нормальной зоной касания
            .clickable(onClick = onClick)
            .padding(horizontal = PoolScreenPadding),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            "Вам прислали ссылку-приглашение от другого родителя?",
            color = Cyan700,
            fontSize = 13.5.sp,
            textDecoration = TextDecoration.Underline,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Entry screen for guardians. It reads view model state with lifecycle awareness, keeps dialog
 * choices in local states, and composes the dialogs after the list.
 */
@Composable
fun ClientGuardiansScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // null means the invite form is closed, and an athlete means it is open for that athlete.
    // removingGuardian follows the same pattern for the removal dialog.
    val inviteFor = remember { mutableStateOf<Athlete?>(null) }
    val removingGuardian = remember { mutableStateOf<Guardian?>(null) }
    val acceptInviteShown = remember { mutableStateOf(false) }
    val actions = rememberGuardianLinkActions(viewModel)

    PoolBackHandler(onBack = onBack)
    // Once an invite link has been created, the invite form is no longer needed.
    LaunchedEffect(state.guardianLinkShown) {
        // Keyed on the shown link, the effect runs again whenever that value changes, but only a
        // non-null link closes the form.
        if (state.guardianLinkShown != null) inviteFor.value = null
    }

    // Athletes marked guarded or isSelf are left out, so only the remaining athletes get a
    // section.
    val athletes = state.athletes.filter { !it.guarded && !it.isSelf }
    // rememberUpdatedState hands the list builder a State whose value is always the latest
    // ClientState.
    val stateNow = rememberUpdatedState(state)
    LazyColumn(Modifier.fillMaxSize()) {
        clientGuardiansList(
            athletes,
            viewModel,
            onBack,
            stateNow,
            actions,
            inviteFor,
            removingGuardian,
            acceptInviteShown,
            this,
        )
    }

    // The invite dialog stays while inviteFor holds an athlete. Closing it sets the value back to
    // null, and a newly created link clears it through the effect above.
    inviteFor.value?.let { athlete ->
        InviteGuardianDialog(
            athlete = athlete,
            busy = state.guardianBusy,
            onSend = { name, phone -> inviteGuardianFromDialog(viewModel, athlete, name, phone) },
            onClose = { inviteFor.value = null },
        )
    }
    // The view model owns this dialog's visibility: it shows while guardianLinkShown is set, and
    // closeGuardianLink is its close handler.
    state.guardianLinkShown?.let { link ->
        GuardianLinkDialog(
            link = link,
            onShare = { actions.share(link) },
            onCopy = { actions.copy(link) },
            onClose = viewModel::closeGuardianLink,
        )
    }
    // The athlete for the dialog text is looked up by the guardian's athleteId in the unfiltered
    // state.athletes, and may be null.
    removingGuardian.value?.let { guardian ->
        RemoveGuardianDialog(
            guardian = guardian,
            athlete = state.athletes.firstOrNull { it.id == guardian.athleteId },
            busy = state.guardianBusy,
            onConfirm = { removeGuardianFromList(viewModel, guardian, removingGuardian) },
            onClose = { removingGuardian.value = null },
        )
    }
    // Shown while the flag is true. Cancel clears the flag at once; after a send, the flag is
    // cleared only when the view model calls back.
    if (acceptInviteShown.value) {
        AcceptInviteDialog(
            busy = state.guardianBusy,
            onSend = { link -> acceptGuardianInvite(viewModel, acceptInviteShown, link) },
            onClose = { acceptInviteShown.value = false },
        )
    }
}


// One guardian access request with its description and approve or decline buttons.
@Composable
private fun AccessRequestRow(
    request: GuardianAccessRequest,
    busy: Boolean,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    // A request from someone asking to see this athlete: a title, status dates, the fixed caution,
    // and approve and decline buttons.
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        val name = request.name?.takeIf { it.isNotBlank() } ?: "Второй родитель"
        // Because + binds tighter than ?:, ", просит доступ" is added only to the built line. With
        // no name and a phone it reads "Второй родитель, <phone>, просит доступ"; a non-blank text
        // is shown as it is.
        Text(
            request.text?.takeIf { it.isNotBlank() }
                ?: listOfNotNull(name, request.phone?.let { formatPhone(it) }).joinToString(", ") + ", просит доступ",
            color = Ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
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
            // weight(1f) on both buttons splits the row width between them. Both are disabled
            // while busy.
            PoolButton("Дать доступ", onApprove, PoolButtonVariant.Secondary, enabled = !busy, modifier = Modifier.weight(1f))
            PoolButton("Не давать", onDecline, PoolButtonVariant.Ghost, true, enabled = !busy, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Fixed explanation of what granting access shares, with the athlete's name in accusative. It ends
 * with the same caution shown under each access request.
 */
fun guardianAccessWhat(athlete: Athlete): String =
    "Второй родитель будет видеть ${nameAccusative(athlete.firstName)} так же, как вы: " +
        "расписание, посещения, квитанции, переписку с тренером. Анкета и договор " +
        "останутся только у вас. Дайте доступ, только если узнаёте этого человека: " +
        "номер телефона бассейн не проверяет."

// Builds the guardians screen list: the header, one section per athlete,
// the pending asks and the entry for accepting an invite link.
internal fun clientGuardiansList(
    athletes: List<Athlete>,
    vm: ClientViewModel,
    onBack: () -> Unit,
    state: State<ClientState>,
    actions: GuardianLinkActions,
    selected: MutableState<Athlete?>,
    selectedGuardian: MutableState<Guardian?>,
    acceptingInvite: MutableState<Boolean>,
    scope: LazyListScope,
) {
    // The header is always the first item and has no key.
    scope.item {
        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(
                title = "Второй родитель",
                subtitle = "видит детей так же, как вы",
                onBack = onBack,
            )
        }
    }
    // The state is read while the list content is built. A null guardians field means data has not
    // arrived yet, so only a loading line is shown instead of sections.
    val guardiansResponse = clientStateOf(state).guardians
    if (guardiansResponse == null) {
        scope.item {
            Text(
                "Загружаем…",
                color = ClientTheme.TextSubtle,
                fontSize = 13.sp,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                textAlign = TextAlign.Center,
            )
        }
    } else if (athletes.isEmpty()) {
        // Once data has loaded, an empty athlete list gets an explanatory message instead of
        // sections.
        scope.item {
            Text(
                "Вы ещё не привязаны к спортсмену — родитель сначала должен принять ваше приглашение.",
                color = ClientTheme.TextMuted,
                fontSize = 13.sp,
            )
        }
    } else {
        // Each athlete's item is keyed by its id. With more than one athlete the section title is
        // that athlete's full name; with exactly one it is the generic heading.
        athletes.forEach { athlete ->
            scope.item(key = "guardians-${athlete.id}") {
                // onInvite and onRemove only set the screen's dialog states, while cancel,
                // reinvite, approve and decline go straight to view model methods.
                GuardiansSection(
                    athlete,
                    guardiansResponse,
                    clientStateOf(state).guardianLinks,
                    clientStateOf(state).guardianBusy,
                    { setSelectedAthlete(selected, athlete) },
                    { guardian: Guardian -> setSelectedGuardian(selectedGuardian, guardian) },
                    vm::cancelGuardianInvite,
                    vm::reinviteGuardian,
                    actions.share,
                    actions.copy,
                    vm::approveGuardianRequest,
                    vm::declineGuardianRequest,
                    if (athletes.size >
                        1
                    ) {
                        athlete.fullName
                    } else {
                        "Второй родитель"
                    },
                )
            }
        }
    }
    // Заявки родителей.
    scope.guardianAskedItems(
        clientStateOf(state).guardians?.asked.orEmpty(),
        clientStateOf(state).guardianBusy,
        vm::cancelGuardianAsk,
        vm::renewGuardianAsk,
    )
    // This item is added in every branch, loading included, so the accept-invite entry is always
    // reachable. The asked items before it add nothing until guardians loads, because null becomes
    // an empty list.
    scope.item {
        Spacer(Modifier.height(12.dp))
        AcceptInviteLink { acceptingInvite.value = true }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Reads State.value, so each call returns the ClientState current at that moment.
 */
private fun clientStateOf(s: State<ClientState>): ClientState = s.value

private fun setSelectedAthlete(
    s: MutableState<Athlete?>,
    a: Athlete,
) {
    s.value = a
}

private fun setSelectedGuardian(
    s: MutableState<Guardian?>,
    g: Guardian?,
) {
    s.value = g
}

private fun inviteGuardianFromDialog(
    vm: ClientViewModel,
    a: Athlete,
    name: String,
    phone: String,
) {
    // Only starts the invite. The form is closed later by the screen's effect once
    // guardianLinkShown is set.
    vm.inviteGuardian(a.id, name, phone)
}

private fun removeGuardianFromList(
    vm: ClientViewModel,
    g: Guardian,
    sel: MutableState<Guardian?>,
) {
    // The callback clears the selected guardian, which removes the confirmation dialog;
    // removeGuardian decides when it runs.
    vm.removeGuardian(g) { sel.value = null }
}

private fun acceptGuardianInvite(
    vm: ClientViewModel,
    acc: MutableState<Boolean>,
    text: String,
) {
    // The callback clears the accept flag and so closes the dialog; acceptGuardianInvite decides
    // when it runs.
    vm.acceptGuardianInvite(text) { acc.value = false }
}

private fun setInviteFieldOne(
    s: MutableState<String>,
    v: String,
) {
    s.value = v
}

private fun setInviteFieldTwo(
    s: MutableState<String>,
    v: String,
) {
    s.value = v
}

private fun setAcceptLinkText(
    s: MutableState<String>,
    v: String,
) {
    s.value = v
}
