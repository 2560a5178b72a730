package ru.pelvovan.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.core.design.ChatKeepsLastVisible
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SendSquare
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.ui.client.IconSquare

private val SiteWarn100 = Color(0xFFFBEADF)
private val SiteWarn800 = Color(0xFF7A3510)

// ── Диалоги ──────────────────────────────────────────────────────────────

/** Гостевой тред или обращение пользователя. */
@Composable
private fun SupportThreadScreen(model: SupportViewModel, onBack: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    // With no open thread the screen renders nothing, so the code below can treat `open` as
    // non-null.
    val open = state.open ?: return
    val clientId = open.clientId

    // Keyed by clientId, so the draft, attachments, open dialogs and focus reset when another
    // thread opens, instead of carrying over.
    var text by remember(clientId) { mutableStateOf("") }
    var files by remember(clientId) { mutableStateOf<List<PickedFile>>(emptyList()) }
    var removeIndex by remember(clientId) { mutableStateOf<Int?>(null) }
    // A cancelled pick (null) is ignored, and at most 6 files are kept. The attach button below
    // uses the same limit.
    val pick = rememberFilePicker { picked ->
        if (picked != null && files.size < 6) files = files + picked
    }
    var forwardOpen by remember(clientId) { mutableStateOf(false) }
    val listState = rememberLazyListState()

    val details = state.client
    val name = details?.name?.takeIf { it.isNotBlank() }
        ?: title(open)
    val phone = details?.phone?.takeIf { it.isNotBlank() } ?: open.phone.orEmpty()
    val role = details?.role ?: open.role
    // Гость — по флагу карточки клиента или по самому треду.
    val guestMode = details?.guest == true || isGuest(open)
    // Подзаголовок шапки: роль (или строка о детях) и контакт.
    val roleLine: String? = supportRoleLabel(role) ?: details?.kidsLine ?: open.kidsLine
    val contactLine: String? =
        if (guestMode) guestContactLine(phone, details?.contact ?: open.contact)
        else formatPhone(phone).takeIf { it.isNotBlank() }

    var focused by remember(clientId) { mutableStateOf(false) }
    // Known-client words are taken only in guest mode. `known` can still be true from the thread
    // flag alone when the details have none.
    val kc = if (guestMode) details?.knownClient?.let(::knownClientWords) else null
    val known = kc != null || (guestMode && open.knownClient == true)

    val clipboard = LocalClipboardManager.current
    PoolBackHandler(onBack = onBack)

    // При новых сообщениях — к концу ленты; lead учитывает подложку гостя в начале.
    val lead = if (guestMode) 1 else 0
    // The target index is the trailing Pin item. The list holds the optional guest-info item, then
    // the messages, then Pin. With 3 messages a guest gets items 0 to 4 and the effect scrolls to
    // 4; a non-guest gets items 0 to 3 and scrolls to 3.
    LaunchedEffect(state.messages.size, lead) {
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.size + lead)
    }
    // Must count the same items as the scroll target above, or the last message and Pin fall out
    // of step.
    ChatKeepsLastVisible(listState, state.messages.size + lead)
    // После отправки очищаем ввод и вложения.
    LaunchedEffect(state.sent) {
        // sentSeen clears the flag so the next successful send flips it again and re-triggers this
        // effect.
        if (state.sent) {
            text = ""
            files = emptyList()
            model.sentSeen()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(
                title = name,
                subtitle = listOfNotNull(roleLine, contactLine)
                    .joinToString(" · ")
                    .takeIf { it.isNotBlank() },
                onBack = onBack,
            )

            if (guestMode) {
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
                    PoolButton(
                        "Позвонить",
                        variant = PoolButtonVariant.Secondary,
                        compact = true,
                        onClick = { openUrl("tel:+${phone.filter { it.isDigit() }}") },
                    )
                }
            }

            SupportStatusBlock(
                status = state.threadStatus,
                enabled = !state.statusBusy && !state.threadLoading && !state.sending,
                onStatus = model::setStatus,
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
            // A fixed key keeps this item's identity stable while messages arrive below it.
            if (guestMode) item(key = "guest-info") { GuestInfo(kc, known) }

            // The loading line and the empty state appear only while the list has no messages.
            // Once messages exist, Pin stays the last item.
            if (state.threadLoading && state.messages.isEmpty()) {
                item { LoadingText() }
            }
            if (!state.threadLoading && state.messages.isEmpty()) {
                item {
                    SupportThreadEmptyState(model, open, guestMode, role, state)
                }
            }
            items(state.messages, key = { it.id }) { message ->
                SupportMessageItem(message, name, guestMode, model)
            }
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
                // Sending needs text or at least one attachment, and waits out a running send or
                // status change.
                val canSend = (text.isNotBlank() || files.isNotEmpty()) && !state.sending && !state.statusBusy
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
                // Guests get a note button instead of attach and send, so their input is saved
                // with saveNote rather than sent as a message.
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
                    // Disabled at 6 files and while sending, matching the picker guard.
                    IconSquare(pick, !state.sending && files.size < 6, false) {
                        AttachIcon(12f)
                    }
                    SendSquare(onClick = { model.send(text, files) }, enabled = canSend, label = "Ответить")
                }
            }
        }
    }

    removeIndex?.let { i ->
        val f = files.getOrNull(i)
        PoolDialog(
            "Убрать файл?",
            onDismiss = { removeIndex = null },
            actions = {
                PoolButton("Отмена", variant = PoolButtonVariant.Secondary, onClick = { removeIndex = null })
                PoolButton("Убрать", danger = true, onClick = {
                    files = files.filterIndexed { idx, _ -> idx != i }
                    removeIndex = null
                })
            },
        ) {
            Text(
                "«${f?.name ?: "файл"}» не будет приложен к ответу. Выбрать его снова можно скрепкой.",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }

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
        ) {}
    }

    // While a file is open, the viewer is drawn over the screen and closes through the model.
    state.viewing?.let { file -> FileViewer(file, model::closeFile) }
}
