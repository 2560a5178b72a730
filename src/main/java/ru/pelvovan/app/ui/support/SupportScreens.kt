/*
 * Builds the support inbox and the support conversation screens in Compose, plus plain helpers
 * that turn a thread's status, role and contact fields into Russian labels. SupportInboxScreen
 * reads SupportViewModel.state and, while a thread is open, shows SupportThreadScreen in place of
 * the list; back from the conversation calls closeThread. Recipient picking and broadcast writing
 * are dialogs driven by one nullable pick string held in the inbox. In a conversation, guest
 * threads switch the input to internal notes and show cards with the guest's contact. Other
 * threads get a reply field with attachments, plus status buttons. User actions go to the view
 * model, and its state flags (sent, written, viewing) drive clearing the draft, closing the write
 * dialog and opening the file viewer.
 */
package ru.pelvovan.app.ui.support

import androidx.compose.ui.graphics.Color
import io.ktor.client.plugins.ResponseException
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.data.remote.SupportKnownClient
import ru.pelvovan.app.data.remote.SupportThread
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.admin.kidNoText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.PoolScreenPadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.data.remote.SupportPerson
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ColumnScope
import ru.pelvovan.app.core.design.PoolField
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.UnreadTag
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.unreadRail
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.core.design.ChatKeepsLastVisible
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.SendSquare
import ru.pelvovan.app.ui.client.IconSquare
import androidx.compose.foundation.layout.FlowRowScope
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.data.remote.SupportThreadStatus
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import ru.pelvovan.app.core.design.ownMessageTicks
import ru.pelvovan.app.core.design.PoolCorner
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Surface
import ru.pelvovan.app.data.remote.ChatMessage
import androidx.compose.foundation.border
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.PoolCornerTiny

// ───────── статусы обращения ─────────
/** Человеческие слова статуса обращения. null — статус неизвестен. */
fun supportStatusWord(status: String?): String? = when (status) {
    "new" -> "Заявка"
    "working" -> "В работе"
    "done" -> "Отработано"
    else -> null
}

/**
 * Picks the tag tone for a status: a new request is Crit and a finished one is Ok. Everything
 * else, including "working", null or any unknown value, falls to Info.
 */
fun supportStatusTone(status: String?): RowStatus = when (status) {
    "new" -> RowStatus.Crit
    "done" -> RowStatus.Ok
    else -> RowStatus.Info
}

/** Кнопки смены статуса обращения: новое — взять в работу или отработать;
 *  в работе — отработать; отработанное — только вернуть в заявки. */
fun supportStatusActions(status: String?): List<Pair<String, String>> = when (status) {
    "working" -> listOf("done" to "Отработано")
    "done" -> listOf("new" to "Вернуть в заявки")
    else -> listOf("working" to "Взять в работу", "done" to "Отработано")
}

/** Можно ли отдать обращение администратору. Гостю и уже отработанное — нельзя.
 *  Если известен флаг [forwardable], решает он, иначе — только обращения без роли. */
fun supportCanForward(guest: Boolean, role: String?, status: String?, forwardable: Boolean? = null): Boolean =
    !guest && status != "done" &&
        (forwardable ?: (supportRoleLabel(role) == null))

/**
 * Переводит ошибку пересылки обращения администратору в человеческие слова для тоста.
 *
 * 404 с текстом «Cannot …» или «Не найдено» означает, что на сервере ещё нет маршрута
 * пересылки; все остальные ошибки отдаются общим переводом.
 */
suspend fun supportForwardError(e: Throwable): String {
    // For example, a ResponseException with status 404 whose mapped message starts with "Cannot "
    // gives the fixed rollout notice. A 404 with any other message, any other status, or a
    // non-HTTP error returns the mapped text as it is.
    val mapped = e.userMessage()
    // code stays null for anything that is not a ResponseException, so only HTTP responses can
    // reach the special branch.
    val code = (e as? ResponseException)?.response?.status?.value
    return if (code == 404 && (mapped.startsWith("Cannot ") || mapped == "Не найдено")) {
        "Сервер ещё не обновлён: «Передать администратору» заработает после выкладки"
    } else mapped
}

private const val WRITE_ADMIN = "pick-admin"

private const val WRITE_COACH = "pick-coach"

/**
 * Colours for the guest-from-the-site styling. SiteWarn fills SiteTag and borders the guest cards.
 * SiteWarn100 backs the banner, the info card, the note hint and note bubbles. SiteWarn800 is the
 * text colour on those backgrounds.
 */
private val SiteWarn = Color(0xFFB4592A)
private val SiteWarn100 = Color(0xFFFBEADF)
private val SiteWarn800 = Color(0xFF7A3510)

/**
 * Confirmation sentence for the status passed in. The target status picks the wording, and an
 * unknown value gets the generic "status changed" sentence.
 */
fun supportStatusSetWords(status: String): String = when (status) {
    "working" -> "Обращение взято в работу"
    "done" -> "Обращение отработано"
    "new" -> "Обращение возвращено в заявки"
    else -> "Статус обращения изменён"
}

/** Кто взял и когда — одной строкой через « · ». null если пусто. */
fun supportStatusDetail(takenByName: String?, atText: String?): String? =
    listOfNotNull(
        takenByName?.trim()?.takeIf { it.isNotBlank() },
        atText?.trim()?.takeIf { it.isNotBlank() },
    ).joinToString(" · ").takeIf { it.isNotBlank() }

/**
 * Display title of a thread. A blank name counts as missing, so name = "  " falls back to whatever
 * formatPhone gives for the phone.
 */
fun SupportThread.title(): String? =
    name?.ifBlank { null } ?: formatPhone(phone)

/**
 * Any other code, including null, gives null, and callers treat null as a thread with no known
 * role. In that case supportCanForward allows forwarding, headline and whoLine fall back to the
 * kids line, and threadBodyItem uses the family wording.
 */
fun supportRoleLabel(role: String?): String? = when (role) {
    "guest" -> "гость"
    "coach" -> "тренер"
    "admin" -> "администратор"
    "owner" -> "владелец"
    else -> null
}

/**
 * Dative form of the same roles, used for the reply placeholder. Unlike supportRoleLabel it never
 * returns null and falls back to the family.
 */
fun supportAddressee(role: String?): String = when (role) {
    "guest" -> "гостю"
    "coach" -> "тренеру"
    "admin" -> "администратору"
    "owner" -> "владельцу"
    else -> "семье"
}

/** Обращение от гостя: флаг guest или роль «guest». */
fun SupportThread.isGuest(): Boolean = guest == true || role == "guest"

/**
 * Контактная строка гостя: телефон [phone] в привычном виде, а если его нет —
 * то, что гость сам указал контактом [contact]. null — контакта нет.
 */
fun guestContactLine(phone: String?, contact: String?): String? {
    // A nonblank phone wins: if formatPhone gives a value, the function returns at once. The
    // contact is read only when the phone is blank, missing or not formatted.
    phone?.takeIf { it.isNotBlank() }?.let { formatPhone(it)?.let { f -> return f } }
    // The contact is trimmed, and blank text counts as no contact, which gives null.
    return contact?.trim()?.takeIf { it.isNotBlank() }
}

/**
 * Контакт гостя для показа: его телефон поверх его контакта, только для гостя. См. [guestContactLine].
 */
fun SupportThread.guestContact(): String? =
    if (isGuest()) guestContactLine(phone, contact) else null

/** Подпись адресата с контактом гостя, когда он известен (`гость · почта`). */
fun SupportThread.withContact(who: String): String =
    listOfNotNull(who, guestContact()).joinToString(" · ")

/**
 * Итог гостевой заметки для тоста: гость заметку не увидит, поэтому подсказываем,
 * как с ним связаться. null — контакт не назвали.
 */
fun guestReplyWords(contact: String?): String =
    "Заметка записана. Гость её не увидит — свяжитесь" +
        (if (contact == null) " с ним по контакту из обращения" else ": $contact")

/**
 * Контакт гостя, если он похож на e-mail (есть «@» и нет пробелов), иначе null.
 */
fun guestEmail(contact: String?): String? {
    // Example: " name@host " is trimmed and returned, while text with a space inside or without
    // '@' gives null. Only these two checks are made.
    val c = contact?.trim() ?: return null
    return c.takeIf { it.contains('@') && !it.contains(' ') }
}

/**
 * Пометка «Этот номер есть в базе: …»: имя с ролью и дети с их номерами.
 * null — ни имени, ни детей.
 */
fun knownClientWords(known: SupportKnownClient): String? {
    // Person part: the trimmed name, with the role label in brackets when supportRoleLabel knows
    // the role. For example, Анна with role admin becomes "Анна (администратор)". A blank name
    // drops the person part even if a role is set.
    val person = known.name?.trim()?.takeIf { it.isNotBlank() }
        ?.let { n -> supportRoleLabel(known.role)?.let { r -> "$n ($r)" } ?: n }
    // Kids without a nonblank name are skipped, and a null kids list behaves like an empty one.
    val who = (known.kids ?: emptyList()).mapNotNull { k ->
        val n = k.name?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // If kidNoText gives a value for the kid's accountNo, it goes in brackets after the name;
        // otherwise only the name is used.
        kidNoText(k.accountNo)?.let { "$n ($it)" } ?: n
    }
    // Without a person and without any named kid there is nothing to say, so the caller gets null
    // and shows no note.
    if (person == null && who.isEmpty()) return null
    // The person and the kids are joined with a dash, and the kids with commas among themselves,
    // e.g. "Этот номер есть в базе: Анна (администратор) — Петя, Оля." With no named kids only the
    // person part remains.
    return "Этот номер есть в базе: " +
        listOfNotNull(person, who.joinToString(", ").ifBlank { null }).joinToString(" — ") + "."
}

/** Шапка обращения: без роли — строка детей, если она есть, иначе заголовок. */
fun SupportThread.headline(): String? =
    if (supportRoleLabel(role) == null) kidsLine ?: title() else title()

/** Кто пишет: роль с контактом гостя и пометкой «есть в базе»; без роли — заголовок, если есть дети. */
fun SupportThread.whoLine(): String? =
    supportRoleLabel(role)?.let { listOfNotNull(withContact(it), if (isGuest() && knownClient == true) "есть в базе" else null).joinToString(" · ") }
        ?: (if (kidsLine != null) title() else "без детей")

// Support inbox: lists support threads and opens the dialogs for choosing a recipient.
@Composable
fun SupportInboxScreen(viewModel: SupportViewModel, onBack: () -> Unit) {
    // The State object is kept next to the delegated value because InboxErrorItem reads the state
    // through it.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val state by uiState
    // While a thread is open, its conversation replaces the whole inbox and back from there calls
    // closeThread. The inbox back handler below is then not installed.
    if (state.open != null) { SupportThreadScreen(model = viewModel, onBack = viewModel::closeThread); return }
    PoolBackHandler(onBack = onBack)
    val threads = state.threads
    // Counts threads that have anything waiting, not waiting messages: two threads with 3 and 1
    // waiting give 2.
    val waiting = threads.count { it.waiting > 0 }
    // pendingPick sentinels: "pick-admin" / "pick-coach" open the directory
    // dialog; any other value ("admins" / "coaches" / "clients") is passed
    // to the write dialog as the recipient.
    val pickState = remember { mutableStateOf<String?>(null) }
    // The delegate and pickState are the same object, so clearing pickState.value in
    // openPersonThread closes the dialog just like pendingPick = null does.
    var pendingPick by pickState
    // Both branches read the same value, so at most one dialog shows at a time; null shows
    // nothing.
    when (val pick = pendingPick) {
        null -> {}
        "pick-admin", "pick-coach" -> SupportPickDialog(
            api = viewModel, state = state, admins = pick == "pick-admin",
            onPick = { person -> openPersonThread(viewModel, pickState, person) },
            onDismiss = { pendingPick = null },
        )
        else -> SupportWriteDialog(
            model = viewModel, state = state, broadcast = pick, onClose = { pendingPick = null },
        )
    }
    // The pull-to-refresh spinner shows only when a list is already on screen. A first load with
    // no threads gets the placeholder item instead.
    PoolRefreshBox(
        refreshing = state.loading && state.threads.isNotEmpty(),
        onRefresh = viewModel::refresh,
    ) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                val headline = if (waiting > 0) {
                    // plural gets the count and three word forms, and " ответа" is appended to its
                    // result.
                    plural(waiting, "разговор ждёт", "разговора ждут", "разговоров ждут") + " ответа"
                } else {
                    "все ответы даны"
                }
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader(title = "Техподдержка", subtitle = headline, onBack = onBack)
                    Text(
                        "Родители и сотрудники пишут из приложения или кабинета: что не работает или неудобно. " +
                            "Ответ приходит им уведомлением. Гости пишут с главной страницы сайта — им отвечают " +
                            "по телефону или почте из обращения. Деньги и справки — не сюда: с ними семья идёт к " +
                            "администратору.",
                        modifier = Modifier.padding(bottom = 6.dp),
                        color = Neutral700,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                    )
                    Text(
                        "Кому написать",
                        modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                        color = Ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The two pick buttons set the sentinels that open the directory dialog. The
                    // three broadcast buttons set the audience string that SupportWriteDialog and
                    // model.write receive.
                    FlowRow(
                        modifier = Modifier.padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        PoolButton("Администратору",
                            { pendingPick = "pick-admin" },
                            variant = PoolButtonVariant.Secondary, fullWidth = true)
                        PoolButton("Тренеру",
                            { pendingPick = "pick-coach" },
                            variant = PoolButtonVariant.Secondary, fullWidth = true)
                        PoolButton("Всем администраторам",
                            { pendingPick = "admins" },
                            variant = PoolButtonVariant.Secondary, fullWidth = true)
                        PoolButton("Всем тренерам",
                            { pendingPick = "coaches" },
                            variant = PoolButtonVariant.Secondary, fullWidth = true)
                        PoolButton("Всем клиентам",
                            { pendingPick = "clients" },
                            variant = PoolButtonVariant.Secondary, fullWidth = true)
                    }
                }
            }
            // These three states are exclusive and all need an empty list. Loading wins over an
            // error, and an error wins over the empty note. With threads present none of them
            // shows, even if an error is set.
            if (state.loading && state.threads.isEmpty()) {
                item { loadingPlaceholder() }
            } else if (state.error != null && state.threads.isEmpty()) {
                item { InboxErrorItem(viewModel, uiState, this) }
            } else if (state.threads.isEmpty()) {
                item { emptyPlaceholder() }
            }
            // Items are keyed by clientId, so each thread needs a distinct clientId; LazyColumn
            // rejects duplicate keys.
            items(state.threads, key = { it.clientId }) { thread ->
                SupportThreadItem(model = viewModel, thread = thread)
            }
            // The footer spacer is added after the threads in every state, including loading and
            // error.
            item { footerPlaceholder() }
        }
    }
}

/** Заглушка первой загрузки очереди. */
@Composable
private fun LazyItemScope.loadingPlaceholder() = ComposableSingletonsSupportScreens.loadingPlaceholderItem(this)

/** Пустая очередь: обращений ещё не было. */
@Composable
private fun LazyItemScope.emptyPlaceholder() = ComposableSingletonsSupportScreens.emptyStateItem(this)

/** Отступ под последним обращением. */
@Composable
private fun LazyItemScope.footerPlaceholder() = ComposableSingletonsSupportScreens.spacerItem24(this)

/** Строка обращения в очереди; тап открывает его переписку. */
@Composable
private fun SupportThreadItem(model: SupportViewModel, thread: SupportThread) {
    // The opener is recreated only when the model or the thread changes.
    SupportThreadRow(thread, remember(model, thread) { SupportThreadOpener(model, thread) })
}

// The inbox error item and the pick dialog that lets a user choose a recipient.
private fun readQuery(state: MutableState<String?>): String? {
    return state.value
}

/**
 * Works on the MutableState rather than on a composable delegate, so it can be called from the
 * dialog's onPick callback outside composition.
 */
private fun openPersonThread(model: SupportViewModel, pendingPick: MutableState<String?>, person: SupportPerson) {
    // The pending pick is cleared, which closes the pick dialog, before the thread opens.
    pendingPick.value = null
    // Открыть тред с этим человеком.
    model.openThreadOf(
        person.id,
        person.name, false)
}

/**
 * Returns the current inbox snapshot at the moment the error item composes.
 */
private fun inboxState(state: State<SupportState>): SupportState {
    return state.value
}

@Composable
private fun InboxErrorItem(
    model: SupportViewModel,
    state: State<SupportState>,
    scope: LazyItemScope
) {
    // Shows the inbox error text with a retry. remember(model) keeps the same refresh reference
    // across recompositions for as long as the model stays the same.
    ErrorState("Очередь не загрузилась", inboxState(state).error, remember(model) { model::refresh })
}

@Composable
private fun SupportPickDialog(api: SupportViewModel, state: SupportState, admins: Boolean, onPick: (SupportPerson) -> Unit, onDismiss: () -> Unit) {
    // Recipient lists are requested each time the dialog enters composition. With Unit as the key,
    // the request does not run again on recomposition.
    LaunchedEffect(Unit) { api.loadRecipients() }
    // null means the chosen directory has not arrived yet; an empty list means it came back with
    // nobody.
    val list = if (admins) state.recipients?.admins else state.recipients?.coaches
    PoolDialog(
        title = if (admins) "Написать администратору" else "Написать тренеру",
        onDismiss = onDismiss,
        actions = { PoolButton("Отмена", onDismiss, PoolButtonVariant.Ghost) },
        content = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                // Checks run in order: a write error replaces everything, then the loading text,
                // then the empty note, then the people. While writeError is set, the list is not
                // shown.
                val err = state.writeError
                if (err != null) {
                    Text(err, color = Color(0xFFB4462F), fontSize = 13.sp, lineHeight = 17.sp)
                } else if (list == null) {
                    Text("Загружаем…", color = Neutral700, fontSize = 14.sp)
                } else if (list.isEmpty()) {
                    Text(
                        text = if (admins) "Администраторов, кроме вас, нет — или сервер ещё не обновлён." else "Тренеров, кроме вас, нет.",
                        color = Neutral700,
                        fontSize = 14.sp,
                        lineHeight = 19.sp
                    )
                } else {
                    // Each radio is drawn unselected and works as a one-tap choice. A tap calls
                    // onPick at once, which clears the pick and opens that person's thread. A
                    // missing name shows as "Без имени".
                    list.forEach { p -> PoolRadio(false, remember(onPick, p) { { onPick(p) } }, p.name ?: "Без имени") }
                }
            }
        }
    )
}

@Composable
private fun SupportWriteDialog(
    model: SupportViewModel,
    state: SupportState,
    broadcast: String,
    onClose: () -> Unit,
) {
    // The body edits the MutableState itself, so the text is held as a state object.
    val textState = remember { mutableStateOf("") }
    val text by textState
    // Loads recipients so the counts can fill in. Until they arrive, meta is null and no "Получат"
    // line shows.
    LaunchedEffect(Unit) { model.loadRecipients() }
    // Keyed by written: when the model reports a finished write, writeClosed acknowledges the flag
    // first. Then the dialog closes, which clears pendingPick in the inbox.
    LaunchedEffect(state.written) {
        if (state.written) {
            model.writeClosed()
            onClose()
        }
    }

    // counts may be null before recipients load, and each branch then gives a null meta.
    val counts = state.recipients?.counts
    // Any audience other than "admins" and "clients" is labelled as coaches. Example:
    // counts.admins = 3 gives "3 чел.", and clients = 5 gives plural(5, …) followed by " с
    // детьми".
    val (label, meta) = when (broadcast) {
        "admins" -> "всем администраторам" to counts?.let { "${it.admins} чел." }
        "clients" -> "всем клиентам" to counts?.clients?.let { "${plural(it, "семья", "семьи", "семей")} с детьми" }
        else -> "всем тренерам" to counts?.let { "${it.coaches} чел." }
    }

    // Dismiss and cancel are ignored while a write is in flight, so the dialog cannot close under
    // a pending request.
    PoolDialog(
        title = "Написать $label",
        onDismiss = { if (!state.writing) onClose() },
        actions = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PoolButton(text = "Отмена", onClick = { if (!state.writing) onClose() }, variant = PoolButtonVariant.Ghost)
                // The broadcast string goes to write unchanged, with null as the second argument.
                // Send needs nonblank text and no write in flight. For clients it also waits until
                // the client count is known.
                PoolButton(
                    text = "Отправить",
                    onClick = { model.write(broadcast, null, text) },
                    enabled = text.isNotBlank() && !state.writing &&
                        !(broadcast == "clients" && counts?.clients == null),
                )
            }
        },
    ) {
        // The body reads only the meta half of the pair; the label is already in the title.
        supportWriteDialogBody(label to meta, state, textState)
    }
}

// Body of the support write dialog: a scrollable column with the recipients line,
// the message field, the delivery hint and the write error.
@Composable
private fun ColumnScope.supportWriteDialogBody(
    pair: Pair<*, String?>,
    state: SupportState,
    textState: MutableState<String>,
) {
    Column(
        modifier = Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(
                rememberScrollState()
            ),
    ) {
        // The recipients line is left out while the counts are unknown.
        val recipientsNote = pair.second
        if (recipientsNote != null) {
            Text(
                text = "Получат: $recipientsNote",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Every edit is written straight into textState, so the text lives as long as the caller's
        // state does.
        PoolField(
            value = textState.value,
            onValueChange = { textState.value = it },
            placeholder = "Например: завтра с 22:00 обновление приложения",
            singleLine = false,
            minLines = 3,
        )
        Text(
            text = "Придёт уведомлением и ляжет в их переписку с техподдержкой — там же они ответят.",
            modifier = Modifier.padding(top = 6.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        // The model's writeError, whenever set, shows under the delivery hint.
        state.writeError?.let { err ->
            Text(
                err,
                modifier = Modifier.padding(top = 6.dp),
                color = Color(0xFFB4462F),
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * One inbox row. The rail marks threads that have waiting messages, and poolBlock makes the whole
 * block open the thread.
 */
@Composable
internal fun SupportThreadRow(thread: SupportThread, onOpen: () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .unreadRail(thread.waiting > 0)
            .poolBlock(onClick = onOpen)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // headline can be null, and orEmpty keeps the title line in place with empty text.
            Text(
                thread.headline().orEmpty(),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            // The status tag appears only for the three known statuses; unknown statuses show no
            // tag.
            supportStatusWord(thread.status)?.let { word ->
                Spacer(Modifier.width(8.dp))
                Tag(word, supportStatusTone(thread.status))
            }
            if (thread.waiting > 0) {
                Spacer(Modifier.width(8.dp))
                // Shows the waiting count, e.g. 2 gives "ждут ответа: 2".
                UnreadTag("ждут ответа: " + thread.waiting)
            }
        }
        // Example: a who line "тренер" and a lastAt value give "тренер · <formatted time>". A
        // missing lastAt leaves just the who line. whoLine may also be null, which leaves only the
        // time or an empty string.
        val meta = listOfNotNull(
            thread.whoLine(),
            thread.lastAt?.let { formatDayTime(it) },
        ).joinToString(" · ")
        // Guest threads get the site tag in front of the meta line, in a row so the text wraps
        // beside the tag.
        if (thread.isGuest()) {
            Row(
                Modifier.fillMaxWidth().padding(top = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SiteTag()
                Spacer(Modifier.width(6.dp))
                Text(
                    meta,
                    Modifier.weight(1f),
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
        } else {
            Text(meta, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        }
        // Blank last bodies are skipped entirely. A null lastFromStaff counts as not from staff,
        // so no prefix is added.
        thread.lastBody?.takeIf { it.isNotBlank() }?.let { body ->
            // Staff messages are prefixed; on guest threads they are notes.
            val prefix = if (thread.lastFromStaff == true) {
                if (thread.isGuest()) "Заметка: " else "Вы: "
            } else ""
            Text(
                prefix + body,
                Modifier.padding(top = 3.dp),
                color = Neutral700,
                fontSize = 14.sp,
                fontStyle = FontStyle.Italic,
                lineHeight = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

// ── Диалоги ──────────────────────────────────────────────────────────────

/** Гостевой тред или обращение пользователя. */
@Composable
private fun SupportThreadScreen(model: SupportViewModel, onBack: () -> Unit) {
    // The State object is kept as well, because the empty-thread item takes the State itself.
    val uiState = model.state.collectAsStateWithLifecycle()
    // Nothing is drawn when no thread is open. The inbox checks this first, so this only guards.
    val state by uiState
    val open = state.open ?: return
    val clientId = open.clientId

    // Draft text, picked files, the pending removal, the forward dialog and focus are all keyed by
    // clientId, so switching threads starts them fresh instead of carrying a draft over to another
    // person.
    var text by remember(clientId) { mutableStateOf("") }
    var files by remember(clientId) { mutableStateOf<List<PickedFile>>(emptyList()) }
    var removeIndex by remember(clientId) { mutableStateOf<Int?>(null) }
    // At most six files: a pick beyond the sixth is dropped silently, and a null pick changes
    // nothing.
    val pick = rememberFilePicker { picked ->
        if (picked != null && files.size < 6) files = files + picked
    }
    var forwardOpen by remember(clientId) { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // details (state.client) overrides the thread snapshot field by field when present. A blank
    // name or phone there falls back to the thread's own.
    val details = state.client
    val name = details?.name?.takeIf { it.isNotBlank() }
        ?: open.title().orEmpty()
    val phone = details?.phone?.takeIf { it.isNotBlank() } ?: open.phone.orEmpty()
    // A null role in details falls back to the thread's role.
    val role = details?.role ?: open.role
    // Гость — по флагу карточки клиента или по самому треду.
    val guestMode = details?.guest == true || open.isGuest()
    // Подзаголовок шапки: роль (или строка о детях) и контакт.
    val roleLine: String? = supportRoleLabel(role) ?: details?.getKidsLine() ?: open.kidsLine
    // Guests get the phone-or-contact line; others get the formatted phone only when it is not
    // blank.
    val contactLine: String? =
        if (guestMode) guestContactLine(phone, details?.contact ?: open.contact)
        else formatPhone(phone).takeIf { it.isNotBlank() }

    // Tracks focus on the input. GuestBanner receives it as compact and collapses to its title
    // while the field has focus.
    var focused by remember(clientId) { mutableStateOf(false) }
    // The known-client note exists only for guests, and only once details with knownClient have
    // arrived.
    val kc = if (guestMode) details?.knownClient?.let(::knownClientWords) else null
    // known can also come from the thread's own flag, so GuestInfo picks its wording even before
    // details load.
    val known = kc != null || (guestMode && open.knownClient == true)

    val clipboard = LocalClipboardManager.current
    PoolBackHandler(onBack = onBack)

    // При новых сообщениях — к концу ленты; lead учитывает подложку гостя в начале.
    val lead = if (guestMode) 1 else 0
    // Example: a guest thread with 3 messages lays out guest-info at 0, messages at 1–3 and Pin at
    // 4, so scrollToItem(4) lands on Pin. With no messages, the list does not scroll.
    LaunchedEffect(state.messages.size, lead) {
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.size + lead)
    }
    // Gets the same total as the scroll above, so both count the same items.
    ChatKeepsLastVisible(listState, state.messages.size + lead)
    // После отправки очищаем ввод и вложения.
    LaunchedEffect(state.sent) {
        // The flag is acknowledged with sentSeen only after the draft and the files are cleared.
        if (state.sent) {
            text = ""
            files = emptyList()
            model.sentSeen()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            // The subtitle joins the role-or-kids line and the contact with " · ". With neither,
            // it is null.
            ScreenHeader(
                title = name,
                subtitle = listOfNotNull(roleLine, contactLine)
                    .joinToString(" · ")
                    .takeIf { it.isNotBlank() },
                onBack = onBack,
            )

            if (guestMode) {
                // Copying puts the text on the clipboard and then tells the model, passing the
                // banner's flag through as viaDev.
                GuestBanner(phone, details?.contact ?: open.contact, focused) { copy, viaDev ->
                    clipboard.setText(AnnotatedString(copy))
                    model.contactCopied(viaDev)
                }
            } else if (phone.isNotBlank()) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The dial URL keeps only the digits after a plus, so spaces, brackets and
                    // dashes in the stored phone are dropped.
                    PoolButton(
                        "Позвонить",
                        variant = PoolButtonVariant.Secondary,
                        compact = true,
                        onClick = { openUrl("tel:+${phone.filter { it.isDigit() }}") },
                    )
                }
            }

            // Status buttons are disabled while a status change, a thread load or a send is
            // running. Forwarding follows supportCanForward, and the details' forwardable flag
            // decides when it is known.
            SupportStatusBlock(
                status = state.threadStatus,
                enabled = !state.statusBusy && !state.threadLoading && !state.sending,
                onSet = model::setStatus,
                canForward = supportCanForward(
                    guestMode, role, state.threadStatus?.status, details?.forwardable,
                ),
                onForward = { forwardOpen = true },
            )
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Guest info is item 0 with a fixed key, which is why lead is 1 for guests.
            if (guestMode) item(key = "guest-info") { GuestInfo(kc, known) }

            // A loading line shows while loading with no messages. Once loading ends with none,
            // the empty or error item shows instead. Both need an empty message list.
            if (state.threadLoading && state.messages.isEmpty()) {
                item { LoadingText() }
            }
            if (!state.threadLoading && state.messages.isEmpty()) {
                item {
                    // Gets the State object, so the error and empty texts read the latest value.
                    threadBodyItem(model, open, guestMode, role, uiState, this)
                }
            }
            // Messages are keyed by id, so ids must be unique within the thread.
            items(state.messages, key = { it.id }) { message ->
                SupportMessageItem(message, name, guestMode, model)
            }
            // Pin is always last, so its index equals messages.size + lead.
            item { Pin() }
        }

        Column(Modifier.fillMaxWidth().background(Paper)) {
            if (guestMode) {
                // Для гостя ввод — внутренняя заметка, а не сообщение.
                Text(
                    "Гость этого не увидит — это заметка для коллег. Свяжитесь${
                        if (contactLine == null) " с ним сами"
                        else ": $contactLine"
                    }",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SiteWarn100)
                        .padding(PoolScreenPadding, vertical = 7.dp),
                    color = SiteWarn800,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Each picked file gets a row. "Убрать" only stores the index; the confirmation dialog
            // below does the removal.
            files.forEachIndexed { i, f ->
                Row(
                    Modifier.fillMaxWidth().padding(PoolScreenPadding, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Приложено: ${f.name}",
                        modifier = Modifier.weight(1f),
                        color = Neutral700,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    PoolButton(
                        "Убрать",
                        variant = PoolButtonVariant.Ghost,
                        compact = true,
                        onClick = { removeIndex = i },
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(PoolScreenPadding, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A reply may be text, files or both. It is blocked while sending or while a
                // status change runs.
                val canSend = (text.isNotBlank() || files.isNotEmpty()) && !state.sending && !state.statusBusy
                // The input is disabled only while sending. Focus changes feed the guest banner's
                // compact mode.
                PoolField(
                    text,
                    { text = it },
                    placeholder =
                        if (guestMode) "Заметка для коллег: что ответили гостю по телефону или почте"
                        else "Ответ ${supportAddressee(role)}…",
                    modifier = Modifier.weight(1f)
                        .onFocusChanged { focused = it.hasFocus },
                    singleLine = false,
                    enabled = !state.sending,
                )
                // Guests cannot receive replies here, so only a note is saved, from the text
                // alone; this mode has no attach button.
                if (guestMode) {
                    PoolButton(
                        "Записать заметку",
                        modifier = Modifier.widthIn(max = 112.dp),
                        enabled = canSend,
                        compact = true,
                        maxLines = 2,
                        onClick = { model.saveNote(text) },
                    )
                } else {
                    // The attach square is disabled at six files, the same cap the picker uses.
                    IconSquare(pick, !state.sending && files.size < 6, false) {
                        AttachIcon()
                    }
                    // Sends the draft with the current file list. The draft is cleared only when
                    // the model later sets sent.
                    SendSquare(onClick = { model.send(text, files) }, enabled = canSend, label = "Ответить")
                }
            }
        }
    }

    // Removal goes by position: the index stored when "Убрать" was tapped is filtered out of the
    // list.
    removeIndex?.let { i ->
        val f = files.getOrNull(i)
        PoolDialog(
            "Убрать файл?",
            onDismiss = { removeIndex = null },
            actions = {
                PoolButton("Отмена", variant = PoolButtonVariant.Secondary, onClick = { removeIndex = null })
                PoolButton("Убрать", destructive = true, onClick = {
                    files = files.filterIndexed { idx, _ -> idx != i }
                    removeIndex = null
                })
            },
        ) {
            // f is null if the index no longer points into files, and the text then says "файл".
            Text(
                "«${f?.name ?: "файл"}» не будет приложен к ответу. Выбрать его снова можно скрепкой.",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }

    // Confirming calls forward and closes the dialog at once; the result comes back through the
    // model.
    if (forwardOpen) {
        PoolDialog(
            "Передать администратору?",
            onDismiss = { forwardOpen = false },
            actions = {
                PoolButton("Отмена", variant = PoolButtonVariant.Secondary, onClick = { forwardOpen = false })
                PoolButton("Передать", onClick = {
                    model.forward()
                    forwardOpen = false
                })
            },
            content = ComposableSingletonsSupportScreens.forwardToChatDialogText,
        )
    }

    // A file chosen for viewing opens over the screen until closeFile clears it.
    state.viewing?.let { file -> FileViewer(file, model::closeFile) }
}

/** Строка «загружаем» пока переписка пуста. */
@Composable
private fun LazyItemScope.LoadingText() = ComposableSingletonsSupportScreens.loadingItem(this)

/** Последний элемент ленты: к нему прокручиваем при новых сообщениях. */
@Composable
private fun LazyItemScope.Pin() = ComposableSingletonsSupportScreens.spacerItem4(this)

/** Сообщение переписки; вложение открывается через модель. */
@Composable
private fun SupportMessageItem(message: ChatMessage, name: String, guest: Boolean, model: SupportViewModel) {
    // The guest flag goes to SupportStaffBubble, so every staff message in a guest thread is drawn
    // as a note. The file opener is remembered per model.
    SupportStaffBubble(message, name, guest, remember(model) { SupportFileOpener(model) })
}

@Composable
private fun AttachIcon() = ComposableSingletonsSupportScreens.attachPhotoIcon()

// Empty-thread item: shows the load error with a retry, or an empty state worded for the thread's author.
@Composable
private fun threadBodyItem(
    model: SupportViewModel,
    thread: SupportThread,
    isGuest: Boolean,
    role: String?,
    state: State<SupportState>,
    threadScope: LazyItemScope,
) {
    // Reads the latest state value at composition time.
    val threadState = state.value
    // A load error comes first: it shows with a retry that reopens the same thread. The empty
    // state shows only when there is no error.
    threadState.threadError?.let {
        ErrorState(
            title = "Переписка не загрузилась",
            text = it,
            onRetry = { model.openThread(thread) },
        )
    } ?: EmptyState(
        "Переписки не было",
        when {
            // Guest wording wins over the role. Any known role then gets the staff wording, and
            // everything else gets the family one.
            isGuest -> "Гость ещё ничего не написал."
            supportRoleLabel(role) != null -> "Сотрудник ещё ничего не спрашивал."
            else -> "Семья ещё ничего не спрашивала."
        }
    )
}

/**
 * Статус темы: плашка с подробностями и кнопки управления статусом.
 */
@Composable
private fun SupportStatusBlock(
    status: SupportThreadStatus?,
    enabled: Boolean,
    onSet: (String) -> Unit,
    canForward: Boolean,
    onForward: () -> Unit,
) {
    // word is null for an unknown or missing status. That hides the whole tag row but keeps the
    // buttons.
    val word = supportStatusWord(status?.status)
    // Joins who took the thread and the formatted status time. Only a name gives just the name;
    // neither gives null and no text.
    val detail = supportStatusDetail(
        status?.takenByName,
        status?.statusAt?.let(::formatDayTime)
    )
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        if (word != null) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Tag(word, supportStatusTone(status?.status))
                detail?.let {
                    Text(
                        it,
                        modifier = Modifier.weight(1f),
                        color = Neutral700,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The buttons depend only on the status string, and a null status gets the buttons of
            // a new request.
            SupportStatusBlockContent(status?.status, canForward, onForward, enabled, onSet)
        }
    }
}

/** The chat bubble for one support message.
 *
 * [guestNote] marks a staff message that was NOT sent to the guest. It's drawn on the same side and
 * with the same content as a real reply, only with a light amber tint and a “not sent to the guest”
 * note in front of the author line. A client bubble (`fromStaff = false`) ignores this flag. */
@Composable
internal fun SupportStaffBubble(message: ChatMessage, family: String, guestNote: Boolean = false, onOpenFile: (String) -> Unit) {
    // createdAt is always formatted, because every meta line below ends with this time.
    val ts = formatDayTime(message.createdAt)
    // The note flag only applies to staff messages.
    val showGuestNote = message.fromStaff && guestNote
    Column(
        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding),
        horizontalAlignment = if (message.fromStaff) Alignment.End else Alignment.Start,
    ) {
        // The bubble takes at most 86% of the width and hugs its text. It is pushed to the end for
        // staff and to the start for the client. A blank body shows as "Снимок".
        Box(
            Modifier.fillMaxWidth(0.86f)
                .wrapContentWidth(if (message.fromStaff) Alignment.End else Alignment.Start)
                .clip(RoundedCornerShape(PoolCorner))
                .background(
                    when {
                        // A note gets an amber tint instead of the usual bubble color.
                        showGuestNote -> SiteWarn100
                        message.fromStaff -> Cyan100
                        else -> Surface
                    },
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) { Text(message.body.ifBlank { "Снимок" }, color = Ink, fontSize = 15.sp, lineHeight = 21.sp) }
        // An attachment gets a button under the bubble that opens it.
        message.attachmentId?.let { id ->
            PoolButton("Открыть файл", { onOpenFile(id) }, PoolButtonVariant.Ghost, compact = true)
        }
        // Author · time (· read ticks) for a real reply. A note has no ticks; instead the line is
        // prefixed with an amber “note” flag. A client bubble has neither the flag nor the ticks.
        val author = if (message.fromStaff) message.author?.takeIf { it.isNotBlank() } ?: "Техподдержка" else family
        // A staff message with a blank author shows as "Техподдержка", and a client message uses
        // the name passed in as family. A real reply reads "X · <time>" followed by the ticks
        // glyph. The same message as a guest note reads "Заметка · гостю не отправлялась · X ·
        // <time>" with no ticks.
        val meta = buildAnnotatedString {
            if (showGuestNote) {
                withStyle(SpanStyle(color = SiteWarn800, fontWeight = FontWeight.SemiBold)) {
                    append("Заметка · гостю не отправлялась")
                }
                append(" · ")
            }
            append(author + " · " + ts)
            // Delivery/read status glyph — on a real reply only (a note never went anywhere).
            if (message.fromStaff && !showGuestNote) append(ownMessageTicks(message.readAt, message.ackedAt))
        }
        Text(meta, color = Neutral700, fontSize = 11.5.sp, lineHeight = 15.sp, modifier = Modifier.padding(top = 3.dp))
    }
}

/** The action buttons of the support status block: the first status action is primary, the rest secondary. */
@Composable
private fun FlowRowScope.SupportStatusBlockContent(status: String?, showTransfer: Boolean, onTransfer: () -> Unit, enabled: Boolean, onAction: (String) -> Unit) {
    // Example: status "new" gives "Взять в работу" as primary and "Отработано" as secondary, while
    // "working" gives only "Отработано" as primary. Each button passes its status code to
    // onAction.
    supportStatusActions(status).forEachIndexed { i, (id, label) ->
        PoolButton(label, { onAction(id) }, if (i == 0) PoolButtonVariant.Primary else PoolButtonVariant.Secondary, enabled = enabled, compact = true)
    }
    if (showTransfer) {
        // Hands the ticket over to an administrator; not one of the status actions.
        PoolButton("Передать администратору", onTransfer, PoolButtonVariant.Ghost, enabled = enabled, compact = true)
    }
}

/**
 * Small fixed label shown in inbox rows of guest threads.
 */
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
    // A phone is shown only when both the raw phone and its formatted form are nonblank.
    val shownPhone = formatPhone(phone).takeIf { phone.isNotBlank() && it.isNotBlank() }
    // The choice goes phone, then e-mail, then any other contact. The e-mail is looked for only
    // without a phone, and info only without both.
    val email = if (shownPhone == null) guestEmail(contact) else null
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
        // compact is the input's focus state; while the input has focus, only the title stays.
        if (!compact) {
            // The phone is not repeated as a line because it is in the call button, so this line
            // is the e-mail or the other contact.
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
                    // Dials the digits of the raw phone after a plus, the same as the plain call
                    // button.
                    PoolButton("Позвонить $shownPhone", onClick = { openUrl("tel:+" + phone.filter(Char::isDigit)) }, compact = true)
                    // onCopy's second argument is true only for the e-mail copy.
                    PoolButton("Скопировать номер", onClick = { onCopy(shownPhone, false) }, variant = PoolButtonVariant.Secondary, compact = true)
                } else if (email != null) {
                    PoolButton("Написать на почту", onClick = { openUrl("mailto:$email") }, compact = true)
                    PoolButton("Скопировать почту", onClick = { onCopy(email, true) }, variant = PoolButtonVariant.Secondary, compact = true)
                } else if (info != null) {
                    // A contact that is neither a phone nor an e-mail can only be copied.
                    PoolButton("Скопировать контакт", onClick = { onCopy(info, false) }, variant = PoolButtonVariant.Secondary, compact = true)
                }
            }
        }
    }
}

// Warning card: replies in the app won't reach this guest, so staff must contact them directly.
@Composable
private fun GuestInfo(
    knownWords: String?,
    known: Boolean,
) {
    val shape = RoundedCornerShape(PoolCornerSmall)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = PoolScreenPadding, vertical = 0.dp)
                .clip(shape)
                .background(SiteWarn100)
                .border(1.dp, SiteWarn, shape)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // known picks the wording: either the person wrote from the site without signing in, or
        // has no account.
        val how =
            if (known) {
                "Он написал с сайта, не войдя, — переписка до него не дойдёт."
            } else {
                "Кабинета у него нет, переписка до него не дойдёт."
            }
        Text(
            text = "$how Свяжитесь сами — кнопками выше.",
            color = Ink,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        // The known-client note is followed by advice on getting into the account that already
        // exists.
        if (knownWords != null) {
            Text(
                text = "$knownWords Кабинет на этот номер уже есть: если человек не может войти — " +
                    "«Забыли пароль?» на входе или новый пароль у администратора.",
                color = Ink,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
