/*
 * Shows the tech-support chat screen: a header with a status line, an optional scope notice, the
 * message feed, and a composer that can attach up to six files. Data comes from the view model's
 * state flow. The screen calls open on entry and resetForReopen when it leaves composition, and
 * sends through ask. One-shot flags (sent, sendFailedWithFile) clear local composer state and are
 * then acknowledged with sentSeen or failureSeen, so each fires once. The scope notice is measured
 * against the free height and is shortened or dropped so the feed keeps a minimum height.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.core.design.ChatKeepsLastVisible
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SendSquare
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.ownMessageTicks
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PoolCorner
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.Surface
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.ui.client.DialogText
import ru.pelvovan.app.ui.client.IconSquare
import ru.pelvovan.app.ui.client.shortDayTime

/** Full scope notice: what the tech desk handles, then where everything else goes. */
const val OWN_SUPPORT_SCOPE =
    "Здесь решаем технические вопросы: вход в кабинет и приложение, пароли и восстановление пароля, " +
        "профиль — имя, телефон, почта, уведомления, установка и обновление приложения, " +
        "ошибки на сайте и в приложении. По справкам, оплатам и квитанциям, расписанию, " +
        "группам и тренировкам — "

/**
 * Only these words become the clickable link in the scope notice; ownSupportScope wraps exactly
 * this text between pushLink and pop.
 */
internal const val OWN_SUPPORT_SCOPE_LINK = "пишите в бассейн"
/**
 * Redirect sentence placed just before the link; the short notice consists of only this sentence,
 * the link and a closing period.
 */
internal const val OWN_SUPPORT_SCOPE_ELSEWHERE =
    "По справкам, оплатам и квитанциям, расписанию, группам и тренировкам — "

// Which subjects the tech desk answers, and that everything else goes to the pool.
// The pool link is the only non-text bit (calls onWriteToPool).
internal const val OWN_SUPPORT_SCOPE_WHAT =
    "Здесь решаем технические вопросы: вход в кабинет и приложение, пароли и восстановление пароля, " +
        "профиль — имя, телефон, почта, уведомления, установка и обновление приложения, " +
        "ошибки на сайте и в приложении. "

/** Intro copy — one block above the feed. */
private val OwnSupportIntroSize = 13.5.sp
/**
 * Must match the style used when measuring in ownSupportIntroFitting, otherwise the fit check and
 * the drawn height disagree.
 */
private val OwnSupportIntroLine = 18.sp
/**
 * Space under the intro; also counted in the height the intro must leave free for the feed.
 */
private val OwnSupportIntroGap = 8.dp

/** Feed height the intro must leave free, or the intro is dropped. */
private val OwnSupportMinFeed = 96.dp

/** User-facing words for a failed send; asks to attach the file again when one was dropped. */
internal fun sendFailedWords(reason: String, hadFile: Boolean): String {
    // A blank reason returns early, with no colon. Otherwise the reason is trimmed and its
    // trailing periods are removed so the sentence isn't doubled, e.g. " Нет сети. " gives
    // "Сообщение не отправлено: Нет сети".
    val text = "Сообщение не отправлено: ${reason.trim().trimEnd('.').ifBlank { return if (hadFile) "Сообщение не отправлено. Файл приложите заново" else "Сообщение не отправлено" }}"
    // With hadFile the example becomes "Сообщение не отправлено: Нет сети. Файл приложите заново",
    // because the failure effect clears attached files.
    return if (hadFile) "$text. Файл приложите заново" else text
}

/** Status line under the header: the status words, plus the time when known. */
internal fun ownSupportStatusLine(words: String?, atText: String?): String? {
    // Null or blank words mean no status line at all, even when a time is known.
    val w = words?.trim()?.ifBlank { null } ?: return null
    val at = atText?.trim()?.ifBlank { null }
    // E.g. words "Онлайн" and atText "12:30" give "Онлайн · 12:30"; a blank time leaves just
    // "Онлайн".
    return if (at != null) "$w · $at" else w
}

/** Scope notice for the own-support intro — full copy with the scope list, or the short one (no
 *  list). "пишите в бассейн" is a link that calls [onWriteToPool]. */
private fun ownSupportScope(full: Boolean, onWriteToPool: () -> Unit): AnnotatedString =
    buildAnnotatedString {
        // The full version puts the subject list in front; the short version starts directly with
        // the redirect sentence.
        if (full) {
            append(OWN_SUPPORT_SCOPE_WHAT)
        }
        append(OWN_SUPPORT_SCOPE_ELSEWHERE)
        // Only the text between pushLink and pop is clickable and styled, so the rest of the
        // notice stays plain text.
        pushLink(
            LinkAnnotation.Clickable(
                tag = "write-to-pool",
                styles = TextLinkStyles(
                    style = SpanStyle(
                        color = Cyan700,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                        textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline,
                    ),
                ),
                linkInteractionListener = { onWriteToPool() },
            ),
        )
        append(OWN_SUPPORT_SCOPE_LINK)
        pop()
        // Appended after pop, so the period lies outside the link.
        append(".")
    }

/** The intro scope notice, or null if even the short version doesn't fit next to the minimum feed. */
@Composable
private fun ownSupportIntroFitting(onWriteToPool: () -> Unit, constraints: Constraints): AnnotatedString? {
    val measurer = rememberTextMeasurer()
    // Same size and line height as the Text that draws the intro, so the measured height equals
    // the drawn height.
    val style = LocalTextStyle.current.merge(TextStyle(fontSize = OwnSupportIntroSize, lineHeight = OwnSupportIntroLine))
    val density = LocalDensity.current
    val full = ownSupportScope(full = true, onWriteToPool = onWriteToPool)
    // With an unbounded side there is no limit to check against, so the full notice is used
    // unmeasured.
    if (!constraints.hasBoundedHeight || !constraints.hasBoundedWidth) return full
    // Subtracts the horizontal padding on both sides, as applied to the intro Text, and clamps at
    // zero when the box is narrower than that padding.
    val width = (constraints.maxWidth - with(density) { (PoolScreenPadding * 2).roundToPx() }).coerceAtLeast(0)
    // Reserves the gap under the intro plus the minimum feed height, in pixels.
    val minFeed = with(density) { (OwnSupportIntroGap + OwnSupportMinFeed).roundToPx() }
    fun fits(text: AnnotatedString): Boolean =
        measurer.measure(text, style, constraints = Constraints(maxWidth = width)).size.height + minFeed <= constraints.maxHeight
    // Tried in order full, short, none. E.g. maxHeight 400 px and minFeed 104 px at density 1: a
    // full text of 320 px gives 424, which is more than 400, so the short one is tried; at 54 px
    // it gives 158 and fits.
    if (fits(full)) return full
    val short = ownSupportScope(full = false, onWriteToPool = onWriteToPool)
    return if (fits(short)) short else null
}

/** Own support chat: header with status, scope intro, message thread and a composer with file
 * attachments. */
@Composable
fun OwnSupportScreen(
    viewModel: OwnSupportViewModel,
    onBack: () -> Unit,
    /** Opens writing to the pool; gets the typed text and the first attached file. */
    onWriteToPool: ((text: String, file: PickedFile?) -> Unit)? = null,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Only the typed text survives configuration changes; attached files and the pending removal
    // live in plain remember.
    var text by rememberSaveable { mutableStateOf("") }
    var files by remember { mutableStateOf<List<PickedFile>>(emptyList()) }
    var dropping by remember { mutableStateOf<Int?>(null) }
    // A cancelled pick (null) is ignored, and picks past six files are discarded, matching the
    // disabled paper clip.
    val openPicker = rememberFilePicker { picked -> if (picked != null && files.size < 6) files = files + picked }
    val thread = rememberLazyListState()
    // Exists only when onWriteToPool is given, and so does the intro whose link calls it. While
    // sending it passes empty text and no file; otherwise the typed text and the first attached
    // file.
    val onSend = onWriteToPool?.let { onWrite ->
        remember(state, onWrite, text) { { if (state.sending) onWrite("", null) else onWrite(text, files.firstOrNull()) } }
    }

    // Runs once per entry into composition, starting the load.
    LaunchedEffect(Unit) { viewModel.open() }
    DisposableEffect(Unit) { onDispose { viewModel.resetForReopen() } }
    // The index feed.size is the footer item, because the empty-feed item is only added when the
    // feed is empty; this scrolls to the very end on each size change.
    LaunchedEffect(state.feed.size) {
        if (state.feed.isNotEmpty()) thread.scrollToItem(state.feed.size)
    }
    ChatKeepsLastVisible(thread, state.feed.size)
    // After a successful send, clears the composer and acknowledges the flag; without sentSeen the
    // flag would stay true and a later send would not restart this effect.
    LaunchedEffect(state.sent) {
        if (state.sent) {
            text = ""
            files = emptyList()
            viewModel.sentSeen()
        }
    }
    // A send with a file attached failed: drop the attached files and any pending removal,
    // then consume the flag.
    LaunchedEffect(state.sendFailedWithFile) {
        if (state.sendFailedWithFile) {
            files = emptyList()
            dropping = null
            viewModel.failureSeen()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(title = "Техподдержка", onBack = onBack)
            ownSupportStatusLine(
                words = state.statusWords,
                atText = state.statusAt?.let { shortDayTime(it) },
            )?.let { statusText ->
                Text(
                    buildAnnotatedString {
                        // Splits at the first " · ": the words before it are drawn bold, and the
                        // remainder (" · time", or empty when there is no time) in the base
                        // colour.
                        val answer = statusText.substringBefore(" · ")
                        withStyle(SpanStyle(color = Ink, fontWeight = FontWeight.SemiBold)) { append(answer) }
                        append(statusText.removePrefix(answer))
                    },
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
            }
        }
        // Scope intro and thread take the space left above the composer.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // BoxWithConstraints supplies the space left above the composer; the intro is computed
            // only when onSend exists, and its link runs onSend.
            val intro = onSend?.let { ownSupportIntroFitting(onWriteToPool = it, constraints = constraints) }
            Column(Modifier.fillMaxSize()) {
                intro?.let {
                    Text(
                        it,
                        color = Neutral700,
                        fontSize = OwnSupportIntroSize,
                        lineHeight = OwnSupportIntroLine,
                        modifier = Modifier
                            .padding(horizontal = PoolScreenPadding)
                            .padding(bottom = OwnSupportIntroGap),
                    )
                }
                // The pull indicator shows only for reloads over an existing feed; the first load
                // shows the Loading branch instead.
                PoolRefreshBox(
                    refreshing = state.loading && state.feed.isNotEmpty(),
                    onRefresh = { viewModel.open() },
                    modifier = Modifier.weight(1f),
                ) {
                    // Order matters: a spinner or error replaces the list only while the feed is
                    // empty, so a failed reload keeps the messages visible.
                    when {
                        state.loading && state.feed.isEmpty() -> Loading()
                        state.error != null && state.feed.isEmpty() -> ErrorState("Переписка не загрузилась", state.error, { viewModel.open() })
                        else -> LazyColumn(Modifier.fillMaxSize(), state = thread, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            if (state.feed.isEmpty()) {
                                item { ownSupportEmptyFeed() }
                            }
                            val feed = state.feed
                            // Keys by message id; Compose lazy lists require keys to be unique, so
                            // the feed must not repeat an id.
                            items(feed, key = { it.id }) { message ->
                                OwnSupportBubble(message, viewModel::openFile)
                            }
                            // Trailing item after the messages, and the target of the auto-scroll.
                            item { ownSupportFooter() }
                        }
                    }
                }
            }
        }
        // Composer at the bottom: attached files, then the field, paper clip and send.
        Column(Modifier.fillMaxWidth().background(Paper)) {
            // The list position is what dropping stores, so removal is by index.
            files.forEachIndexed { index, file ->
                Row(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Приложено: ${file.name}", color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    PoolButton("Убрать", onClick = { dropping = index }, variant = PoolButtonVariant.Ghost, compact = true)
                }
            }
            val sending = state.sending
            Row(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Typing is blocked while sending, so the text that was sent and the text cleared
                // on success stay the same.
                PoolField(value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f), label = "Написать в техподдержку…", singleLine = false, enabled = !sending)
                IconSquare(onClick = openPicker, enabled = !sending && files.size < 6, primary = false) { AttachIcon() }
                // While sending, the send square is replaced by a disabled one with a progress
                // icon; otherwise sending needs either non-blank text or at least one file.
                if (sending) IconSquare(onClick = {}, enabled = false, primary = true) { SendingIcon() }
                else SendSquare(onClick = { viewModel.ask(text, files) }, enabled = text.isNotBlank() || files.isNotEmpty())
            }
        }
    }
    // Viewer opened through the bubbles' onOpenFile and closed through closeFile.
    state.viewing?.let { file -> FileViewer(file, onClose = viewModel::closeFile) }
    // Confirmation before removing a file. getOrNull guards an index that no longer matches the
    // list, and the name falls back to "файл".
    dropping?.let { index ->
        val file = files.getOrNull(index)
        PoolDialog(
            title = "Убрать файл?",
            onDismiss = { dropping = null },
            actions = {
                PoolButton("Отмена", { dropping = null }, PoolButtonVariant.Secondary)
                PoolButton("Убрать", {
                    // Removes only the chosen position, so files with the same name stay attached.
                    files = files.filterIndexed { i, _ -> i != index }
                    dropping = null
                }, destructive = true)
            },
        ) {
            DialogText("«${file?.name ?: "файл"}» не будет приложен к сообщению. Выбрать его снова можно скрепкой — само сообщение не пропадёт.", Neutral700)
        }
    }
}

/** A ticket-feed message bubble: mine (cyan-100) vs staff (surface), with attachment + timestamp. */
@Composable
private fun OwnSupportBubble(message: ChatMessage, onOpenFile: (String) -> Unit) {
    // Staff messages align left on Surface; the user's own messages align right on Cyan100.
    val theirs = message.fromStaff
    Column(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding), horizontalAlignment = if (theirs) Alignment.Start else Alignment.End) {
        // Caps the bubble at 86% of the row, then wraps it to its content on its side, so short
        // messages stay small.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.86f)
                .wrapContentWidth(if (theirs) Alignment.Start else Alignment.End)
                .clip(RoundedCornerShape(PoolCorner))
                .background(if (theirs) Surface else Cyan100)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) { Text(message.body.ifBlank { "Снимок" }, color = Ink, fontSize = 15.sp, lineHeight = 21.sp) }
        // The attachment button opens the file through onOpenFile.
        message.attachmentId?.let { id -> PoolButton("Открыть файл", { onOpenFile(id) }, variant = PoolButtonVariant.Ghost, compact = true) }
        // Staff messages show the author, or "Техподдержка" when it is missing or blank; the
        // user's own messages show "Вы".
        val meta = buildAnnotatedString {
            append(if (theirs) message.author?.takeIf { it.isNotBlank() } ?: "Техподдержка" else "Вы")
            append(" · ")
            append(shortDayTime(message.createdAt))
            // Read and delivery ticks come from readAt and ackedAt and appear only on the user's
            // own messages.
            if (!theirs) {
                append(ownMessageTicks(message.readAt, message.ackedAt))
            }
        }
        Text(meta, color = Neutral700, fontSize = 11.5.sp, lineHeight = 15.sp, modifier = Modifier.padding(top = 3.dp))
    }
}

/**
 * Small wrappers that hand the empty-feed item, footer and icons over to
 * ComposableSingletonsOwnSupportScreen.
 */
@Composable
private fun LazyItemScope.ownSupportEmptyFeed() = ComposableSingletonsOwnSupportScreen.emptyHistoryItem(this)

@Composable
private fun LazyItemScope.ownSupportFooter() = ComposableSingletonsOwnSupportScreen.smallSpacer(this)

@Composable
private fun AttachIcon() = ComposableSingletonsOwnSupportScreen.attachIcon()

@Composable
private fun SendingIcon() = ComposableSingletonsOwnSupportScreen.progressIndicator()
