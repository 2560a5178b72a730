/*
 * Shows the client's feed of photo and video posts from the coach. A filter picks the posts meant
 * for one athlete, a summary row links to the feed, and the feed screen lists those posts with
 * thumbnails. From the feed the user can confirm hiding a post, play a video or view a photo. The
 * screen reads everything from the view model's state flow and sends every user action back to it.
 * Only the chosen athlete and the post waiting for hide confirmation are held locally. Which
 * overlay appears depends on the state: `playing` opens the video dialog and `viewing` opens the
 * file viewer.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.VideoPlayer
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Cyan
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.MediaFile
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_caret_right

/** Сторона квадратного превью файла в ленте. */
private val THUMB_SIDE = 96.dp

/**
 * Посты, адресованные атлету (`athleteId`), а если адресата нет — посты одной из его групп.
 */
fun shotsFor(posts: List<MediaPost>, athlete: Athlete?): List<MediaPost> {
    // A null athlete yields an empty list, so the screen shows its empty placeholder rather than
    // every post.
    if (athlete == null) return emptyList()
    // When the athlete's groups are null the set is empty, so no group-wide post can match.
    val mine = athlete.groups?.map { it.id }?.toSet().orEmpty()
    // Keeps the input order. A post with an athleteId matches only that athlete, even if its group
    // is one of theirs. Example: athlete 7 in group {3}; post(athleteId=9, groupId=3) is dropped,
    // post(athleteId=null, groupId=3) is kept.
    return posts.filter { post ->
        if (post.athleteId != null) post.athleteId == athlete.id else post.groupId in mine
    }
}

/** Сводная строка со снимками от тренера; по нажатию открывает ленту. */
@Composable
fun MediaSummaryRow(shots: List<MediaPost>, failed: Boolean, onOpen: () -> Unit, onRetry: () -> Unit) {
    // The error row appears only when loading failed and nothing is available to show. If older
    // shots exist despite a failure, the normal summary is drawn from them.
    if (failed && shots.isEmpty()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NoteText("Снимки от тренера не загрузились.")
            Spacer(Modifier.width(8.dp))
            PoolButton("Повторить", onRetry, PoolButtonVariant.Ghost, fullWidth = true)
        }
        return
    }
    // With no shots and no failure, the row is not drawn at all.
    if (shots.isEmpty()) return

    // Counts files, not posts: two posts with 3 and 1 files show "· 4".
    val files = shots.sumOf { post -> post.files.size }
    // The first post's date is labelled as the latest, so the label is right only when the list
    // comes newest first. A missing createdAt drops the date text.
    val last = shots.firstOrNull()?.createdAt?.let { "последний ${formatDate(it)}" }

    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .heightIn(min = 48.dp)
            .padding(horizontal = PoolScreenPadding),
        verticalAlignment = Alignment.Bottom,
    ) {
        SectionKicker("Фото и видео от тренера · $files")
        if (last != null) Text("  $last", fontSize = 12.5.sp, lineHeight = 16.sp, color = Neutral700, modifier = Modifier.padding(bottom = 6.dp))
        // The weighted spacer pushes the caret to the row's far end.
        Spacer(Modifier.weight(1f))
        Icon(
            painter = painterResource(Res.drawable.ic_caret_right),
            contentDescription = "Открыть",
            tint = Neutral700,
            modifier = Modifier.padding(bottom = 4.dp).size(18.dp),
        )
    }
}

/**
 * Full feed screen that merges the view model state with a local athlete choice and a local
 * pending-hide post.
 */
@Composable
fun ClientMediaScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    PoolBackHandler { onBack() }
    // Атлет, выбранный в ленте; по умолчанию — выбранный в состоянии экрана.
    var selectedId by rememberSaveable { mutableStateOf(state.selected?.id) }
    // Fallback chain: if the saved id is null or no longer among the athletes, it uses
    // state.selected, then the first athlete. It is null only when both of those are missing.
    val athlete = state.athletes.firstOrNull { it.id == selectedId } ?: state.selected ?: state.athletes.firstOrNull()
    // Recomputed on every recomposition, so new media or a new athlete choice re-filters at once.
    val shots = shotsFor(state.media, athlete)
    // Plain remember, unlike selectedId, so an open hide confirmation is lost when the activity is
    // recreated.
    var hiding by remember { mutableStateOf<MediaPost?>(null) }

    // Pull-to-refresh shows its indicator from mediaLoading and reloads through loadMedia.
    PoolRefreshBox(state.mediaLoading, viewModel::loadMedia) {
        LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader("Фото и видео", eyebrow = "от тренера", onBack = onBack)
            }
        }
        // The athlete switcher appears only when there is more than one athlete to choose from.
        if (state.athletes.size > 1) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 4.dp)) {
                    // Tapping a segment changes only the local selectedId. state.selected is left
                    // as it was.
                    PoolSegment(state.athletes, athlete, { it.firstName }, { selectedId = it.id })
                }
            }
        }
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp)) {
                // Joins the athlete's full name and the retention note with ". ". Without an
                // athlete, only the note is shown.
                NoteText(
                    listOfNotNull(
                        athlete?.fullName,
                        "Снимки хранятся две недели, потом пропадают.",
                    ).joinToString(". "),
                )
            }
        }

        // Порядок проверок: загрузка → ошибка → пустая лента → список.
        when {
            // Loading and error states check state.media, not shots. A refresh with posts already
            // on screen keeps the list, and loaded media with nothing for this athlete falls
            // through to the empty placeholder.
            state.mediaLoading && state.media.isEmpty() -> item { MediaLoadingPlaceholder() }
            state.mediaFailed && state.media.isEmpty() -> item {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    NoteText("Снимки не загрузились.")
                    Spacer(Modifier.height(8.dp))
                    PoolButton("Повторить", onClick = viewModel::loadMedia, variant = PoolButtonVariant.Secondary, fullWidth = true)
                }
            }
            shots.isEmpty() -> item { EmptyMediaPlaceholder() }
            else -> shots.forEach { post ->
                item(key = "post-${post.id}") {
                    // The row's hiding flag comes from the view model's mediaHiding set. onHide
                    // only opens the local confirmation.
                    MediaPostRow(
                        post = post,
                        thumbs = state.mediaThumbs,
                        hiding = post.id in state.mediaHiding,
                        onOpenPhoto = { file -> viewModel.openShot(post, file) },
                        onPlayVideo = { file -> viewModel.playVideo(post, file) },
                        onHide = { hiding = post },
                    )
                }
            }
        }
        // The footer is added after every branch, including loading and error.
        item { MediaFooter() }
    }
    }

    // The dialog shows while a post is pending. On confirm, the local state is cleared before the
    // view model is asked to hide, so the dialog closes at once.
    hiding?.let { post ->
        HideShotDialog(
            post = post,
            onConfirm = { hiding = null; viewModel.hideShot(post) },
            onClose = { hiding = null },
        )
    }

    state.playing?.let { playback ->
        val post = state.media.firstOrNull { it.id == playback.postId }
        // If the played post or file is not in the current media list, onOpenExternally is null
        // and the failure view shows no external-open button. Saving still uses the ids from
        // playback.
        val file = post?.files?.firstOrNull { it.id == playback.fileId }
        MediaVideoDialog(
            playback = playback,
            saving = state.mediaSaving,
            onSave = { viewModel.saveShot(playback.postId, playback.fileId) },
            onFailed = viewModel::videoFailed,
            onOpenExternally = if (post != null && file != null) ({ viewModel.openVideoExternally(post, file) }) else null,
            onClose = viewModel::stopVideo,
        )
    }

    // Saving from the photo viewer is offered only when viewingPostId is set; otherwise onSave is
    // null.
    state.viewing?.let { file -> FileViewer(file, onClose = viewModel::closeFile, onSave = state.viewingPostId?.let { pid -> { viewModel.saveShot(pid, file.id) } }, saving = state.mediaSaving) }
}

/**
 * Один пост ленты: дата, группа и автор, текст, превью файлов и ссылка «убрать».
 * Превью фото берётся из [thumbs] по ключу `"<id поста>/<id файла>"`.
 */
@Composable
private fun MediaPostRow(
    post: MediaPost,
    thumbs: Map<String, ImageBitmap?>,
    hiding: Boolean,
    onOpenPhoto: (MediaFile) -> Unit,
    onPlayVideo: (MediaFile) -> Unit,
    onHide: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A missing createdAt leaves the date text empty, while the group tag can still show.
            Text(post.createdAt?.let { formatDayTime(it) }.orEmpty(), fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp, color = Ink)
            // Non-personal posts get a tag marking them as sent to the whole group.
            if (!post.personal) {
                Spacer(Modifier.width(8.dp))
                Tag("всей группе", RowStatus.Info)
            }
        }
        // Blank names are dropped. If both are missing, the line is left out.
        val who = listOfNotNull(
            post.groupName?.takeIf(String::isNotBlank),
            post.authorName?.takeIf(String::isNotBlank),
        )
        if (who.isNotEmpty()) {
            Text(who.joinToString(" · "), fontSize = 13.sp, lineHeight = 18.sp, color = Neutral700)
        }
        post.text?.takeIf(String::isNotBlank)?.let {
            Text(it, fontSize = 14.sp, lineHeight = 19.sp, color = Ink, modifier = Modifier.padding(top = 6.dp))
        }
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Files are drawn in list order. Video tiles never look at thumbs and open the player
            // on tap.
            post.files.forEach { file ->
                if (file.isVideo) {
                    Box(
                        Modifier.size(THUMB_SIDE).clip(RoundedCornerShape(PoolCornerSmall)).background(Neutral200)
                            .clickable { onPlayVideo(file) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("▶", fontSize = 22.sp, color = Cyan700)
                            Text("видео", fontSize = 12.sp, lineHeight = 14.sp, color = Neutral700)
                        }
                    }
                } else {
                    // This key must match the format used to fill the thumbs map, or photos never
                    // get a preview.
                    val key = "${post.id}/${file.id}"
                    val thumb = thumbs[key]
                    Box(
                        Modifier.size(THUMB_SIDE).clip(RoundedCornerShape(PoolCornerSmall)).background(Neutral200)
                            .clickable { onOpenPhoto(file) },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (thumb != null) {
                            Image(thumb, contentDescription = "Фото от тренера", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        } else {
                            // Three cases: a bitmap is drawn; a key present with a null value
                            // shows the word "фото"; an absent key shows an ellipsis.
                            Text(if (key in thumbs) "фото" else "…", fontSize = 12.sp, color = Neutral700)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without visibleUntil the prefix is empty and only the hide link remains.
            Text(post.visibleUntil?.let { "Виден до ${formatDate(it)} · " }.orEmpty(), fontSize = 13.sp, lineHeight = 18.sp, color = Neutral700)
            // While hiding, the link is dimmed and its clicks are disabled, so a second request
            // cannot be started.
            Text(
                if (hiding) "убираем…" else "убрать",
                modifier = Modifier.alpha(if (hiding) 0.6f else 1f).clickable(enabled = !hiding, onClick = onHide).padding(vertical = 4.dp),
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
                color = Neutral700,
                lineHeight = 18.sp,
            )
        }
    }
}

/** Подтверждение скрытия: текст зависит от того, адресный ли пост. */
@Composable
private fun HideShotDialog(post: MediaPost, onConfirm: () -> Unit, onClose: () -> Unit) {
    // Dismissing the dialog and pressing cancel both call onClose; only the confirm button calls
    // onConfirm.
    PoolDialog(
        title = "Убрать снимок?",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Убрать", onClick = onConfirm)
        },
    ) {
        // Personal posts mention only the coach; group posts also mention the other parents, since
        // the post stays for them.
        DialogText(
            if (post.personal) "Снимок исчезнет из вашего приложения. У тренера он останется."
            else "Снимок исчезнет из вашего приложения. У тренера и других родителей группы он останется.",
            color = Neutral700,
        )
        // The extra warning appears only for posts with more than one file, passing the count and
        // three word forms to plural.
        if (post.files.size > 1) {
            Spacer(Modifier.height(6.dp))
            DialogText("Уберутся все ${plural(post.files.size, "файл", "файла", "файлов")} этого сообщения.", color = Neutral700)
        }
    }
}

/**
 * Диалог видео: сообщение об ошибке, индикатор открытия или плеер, а также кнопки
 * «Сохранить» и «Закрыть».
 */
@Composable
private fun MediaVideoDialog(
    playback: MediaPlayback,
    saving: Boolean,
    onSave: () -> Unit,
    onFailed: () -> Unit,
    onOpenExternally: (() -> Unit)?,
    onClose: () -> Unit,
) {
    // The save button is shown in every state, including failure and opening. It is disabled while
    // saving is in progress.
    PoolDialog(
        title = "Видео от тренера",
        onDismiss = onClose,
        actions = {
            PoolButton(
                if (saving) "Сохраняю…" else "Сохранить",
                onClick = onSave,
                variant = PoolButtonVariant.Secondary,
                enabled = !saving,
            )
            PoolButton("Закрыть", onClick = onClose, variant = PoolButtonVariant.Secondary)
        },
    ) {
        val file = playback.source
        // Failure is checked first, so a failed playback shows the message even when a source is
        // present.
        when {
            // Ролик не воспроизвёлся; кнопку внешнего открытия показываем, только если её обработчик передан.
            playback.failed -> {
                DialogText(
                    "Ролик не воспроизвёлся: телефон не взял этот формат или связь оборвалась.",
                    color = Neutral700,
                )
                if (onOpenExternally != null) {
                    Spacer(Modifier.height(10.dp))
                    PoolButton("Открыть другим приложением", onClick = onOpenExternally, variant = PoolButtonVariant.Secondary, fullWidth = true)
                }
            }
            // A null source means the video is not ready yet, so a spinner shows. Once it is set,
            // the player runs and reports errors to onFailed, which the screen wires to
            // videoFailed.
            file == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Cyan, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                DialogText("Открываю…", color = Neutral700)
            }
            else -> VideoPlayer(
                source = file,
                onError = onFailed,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(PoolCornerSmall))
                    .background(Ink),
            )
        }
    }
}
