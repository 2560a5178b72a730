/*
 * Shows a staff member's notification feed as one lazy list with new items on top and the
 * «Прочитанное» block below. NotificationsFeedViewModel state drives the list, the error and empty
 * placeholders, the toast, and the reply and file dialogs. Row actions go through small callback
 * classes. Opening a file or a review calls the view model directly. Removal only writes the
 * shared `removing` state, so a confirmation dialog appears and the view model is called only on
 * confirm. A review id published through ReviewToAnswer opens its reply window once and is then
 * consumed.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.NotificationItem
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.client.ClearMessagesDialog
import ru.pelvovan.app.ui.client.RemoveNoteDialog
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

/**
 * Лента уведомлений сотрудника: новые сверху, ниже — «Прочитанное». [onOpen] открывает
 * карточку ученика, о котором уведомление (`data["athlete_id"]`); без него кнопки нет.
 */
@Composable
fun NotificationsFeedScreen(
    onBack: () -> Unit,
    onOpen: ((String) -> Unit)? = null,
) {
    // The factory lambda gets an object whose `api` is passed into NotificationsFeedViewModel.
    val viewModel = poolViewModel { NotificationsFeedViewModel(it.api) }
    // Lifecycle-aware collection stops reading the state flow while the screen is below STARTED
    // and resumes with the latest value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Kept as a MutableState object rather than a delegated var, because the row callbacks
    // (RemoveItem) receive it and write the item to remove. A non-null value shows
    // RemoveNoteDialog.
    val removing = remember { mutableStateOf<NotificationItem?>(null) }
    // Local flag for ClearMessagesDialog; it is not part of the view model state.
    var showClear by remember { mutableStateOf(false) }
    // Id of a review another screen asked to answer; null when nothing is pending.
    val pendingReview by ReviewToAnswer.id.collectAsStateWithLifecycle()

    // The system back gesture leaves the screen through the same callback as the header arrow.
    PoolBackHandler(onBack = onBack)

    // Each opening re-reads the feed and marks what is unread as read.
    LaunchedEffect(Unit) { viewModel.reload() }
    // A review handed over from elsewhere opens its reply window once.
    LaunchedEffect(pendingReview) {
        // Consuming after opening stops the same id from reopening the dialog. The effect is keyed
        // on the id, so it runs again only when a different value arrives.
        pendingReview?.let {
            viewModel.openReview(it)
            ReviewToAnswer.consume()
        }
    }

    // An item stays in the upper block while its id is in state.fresh, even after readAt has been
    // set. An item with readAt set whose id is not in fresh goes below.
    val fresh = state.items.filter { it.id in state.fresh || it.readAt == null }
    // This filter is the exact complement of the one above, so each item lands in exactly one
    // block.
    val read = state.items.filterNot { it.id in state.fresh || it.readAt == null }

    Box(Modifier.fillMaxSize()) {
        // The spinner follows state.loading. Pulling down calls viewModel.refresh through
        // RefreshFeed.
        PoolRefreshBox(state.loading, onRefresh = RefreshFeed(viewModel)) {
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                        ScreenHeader("Уведомления", onBack = onBack)
                        // Clearing needs something to clear, so the button is hidden on an empty
                        // feed.
                        if (state.items.isNotEmpty()) {
                            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                                PoolButton("Очистить", { showClear = true }, variant = PoolButtonVariant.Ghost, compact = true)
                            }
                        }
                        // Blank errors are ignored. With no items, the full ErrorState below shows
                        // the error instead of this line.
                        state.error?.takeIf { it.isNotBlank() && state.items.isNotEmpty() }?.let {
                            Text(it, color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
                        }
                    }
                }
                // Order matters: while loading, the loading placeholder wins even if an earlier
                // error is still set. The empty message appears only when neither loading nor
                // error applies.
                if (state.items.isEmpty()) {
                    when {
                        state.loading -> item(content = ComposableSingletonsNotificationsFeedScreen.loadingItem)
                        state.error != null -> item {
                            ErrorState(
                                "Уведомления не загрузились",
                                state.error,
                                RefreshFeed(viewModel),
                            )
                        }
                        else -> item(content = ComposableSingletonsNotificationsFeedScreen.emptyItem)
                    }
                }
                // Rows are keyed by id so their remembered callbacks follow the item across
                // reloads. The two blocks never share an item, so keys stay unique as long as item
                // ids are.
                items(
                    count = fresh.size,
                    key = { fresh[it].id },
                    itemContent = { FeedItemContent(fresh, viewModel, onOpen ?: NoOpen, {}, removing)(this, it) },
                )
                // The section header and its rows appear only when at least one item is read.
                if (read.isNotEmpty()) {
                    item(content = ComposableSingletonsNotificationsFeedScreen.readSectionHeader)
                    items(
                        count = read.size,
                        key = { read[it].id },
                        itemContent = { FeedItemContentSecond(read, viewModel, onOpen ?: NoOpen, {}, removing)(this, it) },
                    )
                }
                // Trailing space at the end of the list.
                item(content = ComposableSingletonsNotificationsFeedScreen.bottomSpacer)
            }
        }
        // Placed after the refresh box inside the same Box, so the toast draws over the list.
        // Dismissal clears the notice in the view model.
        PoolToastHost(state.notice, viewModel::clearMessage)
    }

    // The dialog receives the whole feed. Its `all` flag goes straight to viewModel.clear, and
    // either outcome hides the dialog.
    if (showClear) {
        ClearMessagesDialog(
            state.items,
            onClear = { all -> viewModel.clear(all); showClear = false },
            onClose = { showClear = false },
        )
    }
    // Removal happens only when the dialog confirms. Both confirming and closing reset the shared
    // state to null so the dialog disappears.
    removing.value?.let { item ->
        RemoveNoteDialog(
            note = item,
            onRemove = { viewModel.remove(item); removing.value = null },
            onClose = { removing.value = null },
        )
    }
    // A non-null state.replying, set by openReview, shows the reply dialog. Sending and closing
    // are handled by the view model.
    state.replying?.let { replying ->
        ReviewReplyDialog(replying, onSend = viewModel::sendReply, onClose = viewModel::closeReview)
    }
    // A non-null state.viewing, set by openFile, shows the file viewer until closeFile.
    state.viewing?.let { viewing ->
        FileViewer(viewing, onClose = viewModel::closeFile)
    }
}

/** Нет карточки ученика, куда вести: кнопка «Карточка ученика» не показывается. */
private val NoOpen: (String) -> Unit = {}

/**
 * Строка уведомления: метка «новое», заголовок, текст (или карточка отзыва), время и действия —
 * файл, QR, карточка ученика, ответ на отзыв; справа — «убрать». Пропуски отсюда не открываются.
 */
@Composable
private fun FeedRow(
    item: NotificationItem,
    isNew: Boolean,
    onOpenFile: (String) -> Unit,
    onOpenAthlete: (String) -> Unit,
    @Suppress("UNUSED_PARAMETER") onOpenAbsence: () -> Unit,
    onOpenReview: (String) -> Unit,
    onRemove: () -> Unit,
) {
    // The heading comes from reviewNoticeTitle rather than item.title, and the same value is
    // passed to ReviewNoticeLines for review cards.
    val title = reviewNoticeTitle(item)
    val card = item.review
    // The answer button needs both this id and a review card; either alone shows nothing.
    val reviewId = item.answerableReviewId
    // The athlete card opens only when the screen was given somewhere to open it.
    val athleteId = item.data?.get("athlete_id")?.takeIf { it.isNotBlank() && onOpenAthlete !== NoOpen }
    Row(Modifier.fillMaxWidth().poolBlock(), verticalAlignment = Alignment.Top) {
        // The box keeps its 9 dp size whether or not the dot is drawn, so new and read rows line
        // up their text column.
        Box(Modifier.padding(top = 8.dp).size(9.dp)) {
            if (isNew) Box(Modifier.size(9.dp).clip(CircleShape).background(Cyan700))
        }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // A review card replaces the plain body. The body is shown only when there is no card
            // and it is not blank.
            if (card != null) {
                ReviewNoticeLines(item, card, title)
            } else if (item.body.isNotBlank()) {
                Text(item.body, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                    modifier = Modifier.padding(top = 3.dp))
            }
            Text(formatDayTime(item.createdAt), color = Neutral700, fontSize = 11.5.sp,
                lineHeight = 15.sp, modifier = Modifier.padding(top = 4.dp))
            val attachmentId = item.attachmentId
            val qrAttachmentId = item.qrAttachmentId
            // The button row and its 10 dp top padding are built only when at least one action
            // exists, so rows without actions get no empty gap.
            if (attachmentId != null || qrAttachmentId != null || athleteId != null ||
                (card != null && reviewId != null)
            ) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                ) {
                    if (card != null && reviewId != null) ReviewAnswerButton(card) { onOpenReview(reviewId) }
                    // The file and QR buttons both go through onOpenFile, each with its own
                    // attachment id.
                    if (attachmentId != null) PoolButton(
                        "Открыть файл", { onOpenFile(attachmentId) }, PoolButtonVariant.Secondary, compact = true,
                    )
                    if (qrAttachmentId != null) PoolButton(
                        "Показать QR", { onOpenFile(qrAttachmentId) }, PoolButtonVariant.Ghost, compact = true,
                    )
                    if (athleteId != null) PoolButton(
                        "Карточка ученика", { onOpenAthlete(athleteId) }, PoolButtonVariant.Ghost, compact = true,
                    )
                }
            }
        }
        Spacer(Modifier.width(6.dp))
        // The cross does not delete anything: RemoveItem only asks the screen to show the
        // confirmation dialog.
        PoolButton("×", onRemove, PoolButtonVariant.Ghost, compact = true)
    }
}

/**
 * Content of a row in the new block: it remembers the per-item callback objects so FeedRow gets
 * the same instances across recompositions, and it marks every row as new.
 */
private class FeedItemContent(
    private val items: List<NotificationItem>,
    private val viewModel: NotificationsFeedViewModel,
    private val onOpenAthlete: (String) -> Unit,
    private val onOpenAbsence: () -> Unit,
    private val removing: MutableState<NotificationItem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The file opener is re-created when the item changes, so the viewer title always matches this
     * row's notification.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val onOpenFile = remember(viewModel, item) { OpenItemFile(viewModel, item) }
        val onOpenReview = remember(viewModel) { OpenReview(viewModel) }
        val onRemove = remember(item) { RemoveItem(item, removing) }
        FeedRow(
            item = item,
            isNew = true,
            onOpenFile = onOpenFile,
            onOpenAthlete = onOpenAthlete,
            onOpenAbsence = onOpenAbsence,
            onOpenReview = onOpenReview,
            onRemove = onRemove,
        )
    }
}

/**
 * Content of a row in the read block; it is the same as FeedItemContent except that rows are not
 * marked as new.
 */
private class FeedItemContentSecond(
    private val items: List<NotificationItem>,
    private val viewModel: NotificationsFeedViewModel,
    private val onOpenAthlete: (String) -> Unit,
    private val onOpenAbsence: () -> Unit,
    private val removing: MutableState<NotificationItem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val onOpenFile = remember(viewModel, item) { OpenItemFileSecond(viewModel, item) }
        val onOpenReview = remember(viewModel) { OpenReviewSecond(viewModel) }
        val onRemove = remember(item) { RemoveItemSecond(item, removing) }
        FeedRow(
            item = item,
            isNew = false,
            onOpenFile = onOpenFile,
            onOpenAthlete = onOpenAthlete,
            onOpenAbsence = onOpenAbsence,
            onOpenReview = onOpenReview,
            onRemove = onRemove,
        )
    }
}

/**
 * Opens an attachment of one notification, passing that notification's title to the viewer along
 * with the file id.
 */
private class OpenItemFile(
    private val viewModel: NotificationsFeedViewModel,
    private val item: NotificationItem,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.openFile(id, item.title)
    }
}

/**
 * Same as OpenItemFile; used by the read block.
 */
private class OpenItemFileSecond(
    private val viewModel: NotificationsFeedViewModel,
    private val item: NotificationItem,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.openFile(id, item.title)
    }
}

/**
 * Forwards a review id from a row's answer button to the view model, which opens the reply dialog.
 */
private class OpenReview(
    private val viewModel: NotificationsFeedViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.openReview(id)
    }
}

/**
 * Same as OpenReview; used by the read block.
 */
private class OpenReviewSecond(
    private val viewModel: NotificationsFeedViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.openReview(id)
    }
}

/**
 * Stores the item in the shared removal state; RemoveNoteDialog then asks before viewModel.remove
 * is called.
 */
private class RemoveItem(
    private val item: NotificationItem,
    private val removing: MutableState<NotificationItem?>,
) : () -> Unit {
    override fun invoke() {
        removing.value = item
    }
}

/**
 * Same as RemoveItem; used by the read block.
 */
private class RemoveItemSecond(
    private val item: NotificationItem,
    private val removing: MutableState<NotificationItem?>,
) : () -> Unit {
    override fun invoke() {
        removing.value = item
    }
}

/**
 * Pull-to-refresh and the error retry button both use this to call viewModel.refresh.
 */
private class RefreshFeed(
    private val viewModel: NotificationsFeedViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
