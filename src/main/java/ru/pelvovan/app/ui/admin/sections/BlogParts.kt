/*
 * Builds the two blog tabs of the admin area in Compose: a news list with its editor, and an
 * article list with rubrics and a block-based article editor. The news screens read one NewsState
 * flow from a NewsViewModel built on the pool's api, and every news action goes back through that
 * view model. The editor replaces the list whenever the state holds an editor draft. The article
 * screens get PoolSettingsState and PoolSettingsViewModel from the caller and keep the edited
 * article as a local ArticleForm, which becomes a PoolArticleRequest only on save. Finished
 * uploads are matched to the cover or to a block by a slot string ending in "/cover" or
 * "/block-<key>".
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.NewsItem
import ru.pelvovan.app.data.remote.PoolArticle
import ru.pelvovan.app.data.remote.PoolArticleBlock
import ru.pelvovan.app.data.remote.PoolArticleRequest
import ru.pelvovan.app.data.remote.PoolArticleRow
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus

// ── Текст новостей: абзацы и жирный ──────────────────────────────────

/** Обернуть выделение [start]..[end] в `**`; без выделения — подсказка в [BoldEdit.message]. */
private fun boldEdit(text: String, start: Int, end: Int): BoldEdit {
    // An empty or inverted selection (start >= end, including a bare cursor where start == end)
    // leaves the text and range unchanged and only sets the hint message. The caller then shows
    // the message instead of applying the text.
    if (start >= end) return BoldEdit(text, start, end, "Выделите слова, которые сделать жирными")
    // Example: for text "abc def" with start 4 and end 7, the result is "abc **def**". Indices are
    // used as given, so they must lie within 0..text.length, or substring throws.
    val bolded = text.substring(0, start) + "**" + text.substring(start, end) + "**" + text.substring(end)
    // Both ends shift by 2 because the opening "**" goes in before start, so the new range still
    // covers exactly the original words. In the example, 4..7 becomes 6..9, which is "def" between
    // the markers.
    return BoldEdit(bolded, start + 2, end + 2)
}

// ── Новости ──────────────────────────────────────────────────────────

/** Вкладка «Новости» блога: список новостей, а открытая новость — в редакторе. */
@Composable
internal fun BlogNewsPart(header: @Composable () -> Unit, onBack: () -> Unit) {
    val pool = LocalPool.current
    // The factory builds NewsViewModel from the current pool's api. viewModel returns the existing
    // instance for this owner on later recompositions, so the initializer runs only when none
    // exists yet.
    val vm: NewsViewModel = viewModel(factory = viewModelFactory { initializer { NewsViewModel(pool.api) } })
    val state by vm.state.collectAsStateWithLifecycle()
    // A non-null editor means a news item is open. In that case the list, its dialogs and its back
    // handler are not composed at all.
    val editor = state.editor
    if (editor != null) {
        NewsEditor(editor, state, vm)
        return
    }
    // The dialog targets live in plain remember, so a pending confirmation is dropped when this
    // composable leaves the composition.
    var unpublishTarget by remember { mutableStateOf<NewsItem?>(null) }
    var deleteTarget by remember { mutableStateOf<NewsItem?>(null) }
    // This handler is registered only in the list branch; NewsEditor installs its own handler,
    // which routes to its close logic.
    PoolBackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize()) {
        // The pull indicator shows only when reloading with items already present. A first load
        // with an empty list shows the Loading item instead.
        PoolRefreshBox(state.loading && state.items.isNotEmpty(), vm::refresh) {
            LazyColumn(Modifier.fillMaxWidth()) {
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                        header()
                        PoolButton("Новость", vm::startNew, icon = Res.drawable.ic_plus)
                        Spacer(Modifier.height(8.dp))
                    }
                }
                when {
                    state.loading && state.items.isEmpty() -> item { Loading() }
                    state.error != null && state.items.isEmpty() -> item {
                        ErrorState("Новости не загрузились", state.error, vm::refresh)
                    }
                    state.items.isEmpty() -> item {
                        EmptyState("Новостей пока нет", "Напишите первую — кнопка «+ Новость» вверху.")
                    }
                }
                // Rows are keyed by id so each keeps its identity across refreshes. Publishing a
                // draft calls the view model directly, but taking down a published item first
                // opens the unpublish dialog.
                items(state.items, key = { it.id }) { item ->
                    NewsRow(
                        item, state.busy,
                        onEdit = { vm.startEdit(item) },
                        onPublish = { if (item.published) unpublishTarget = item else vm.publish(item.id) },
                        onDelete = { deleteTarget = item },
                    )
                }
                item { Spacer(Modifier.height(96.dp)) }
            }
        }
        // Drawn last inside the Box, so it is layered over the list.
        PoolToastHost(state.message, vm::clearMessage)
    }
    // The target is cleared in the same click that calls unpublish, so the dialog closes without
    // waiting for the result.
    unpublishTarget?.let { item ->
        PoolDialog(
            title = "Снять с сайта?",
            onDismiss = { unpublishTarget = null },
            actions = {
                PoolButton("Отмена", { unpublishTarget = null }, PoolButtonVariant.Secondary)
                PoolButton("Снять", { vm.unpublish(item.id); unpublishTarget = null })
            },
        ) {
            Text("«${item.title}» станет черновиком — на сайте её не будет.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
    // This follows the same confirm pattern as unpublishing. Only the id is passed to vm.delete,
    // and the text warns that the photos go too.
    deleteTarget?.let { item ->
        PoolDialog(
            title = "Удалить новость?",
            onDismiss = { deleteTarget = null },
            actions = {
                PoolButton("Отмена", { deleteTarget = null }, PoolButtonVariant.Secondary)
                PoolButton("Удалить", { vm.delete(item.id); deleteTarget = null }, destructive = true)
            },
        ) {
            Text("«${item.title}» удалится вместе с фотографиями.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
}

/** Строка списка новостей: заголовок, дата или «черновик», начало текста и действия. */
@Composable
private fun NewsRow(
    item: NewsItem,
    busy: Boolean,
    onEdit: () -> Unit,
    onPublish: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Text(item.title.ifBlank { "Без заголовка" }, color = Ink, style = MaterialTheme.typography.titleSmall)
        // A published item with no publishedAt shows the tag without a date. An unpublished item
        // always shows "черновик" whatever its date.
        val published = item.publishedAt
        Tag(
            if (item.published) "на сайте" + (published?.let { " с ${formatDate(it)}" } ?: "") else "черновик",
            if (item.published) RowStatus.Ok else RowStatus.Wait,
            Modifier.padding(vertical = 4.dp),
        )
        // The preview takes only the first paragraph from newsParagraphs, passed through
        // BoldRender(...).plain and capped at three lines. Nothing is shown when the body yields
        // no paragraphs.
        newsParagraphs(item.body).firstOrNull()?.let {
            Text(BoldRender(it).plain, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp, maxLines = 3)
        }
        FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // All three row actions are disabled while the state reports busy.
            PoolButton("Изменить", onEdit, PoolButtonVariant.Secondary, enabled = !busy, compact = true)
            PoolButton(if (item.published) "Снять с сайта" else "Опубликовать", onPublish, PoolButtonVariant.Ghost, enabled = !busy, compact = true)
            PoolButton("Удалить", onDelete, PoolButtonVariant.Ghost, destructive = true, enabled = !busy, compact = true)
        }
    }
}

/** Редактор новости: заголовок, текст с жирным, фото и сохранение черновиком или на сайт. */
@Composable
private fun NewsEditor(editor: NewsDraft, state: NewsState, vm: NewsViewModel) {
    // Set by close when the draft is dirty; it shows the close-without-saving dialog.
    var leaving by remember { mutableStateOf(false) }
    // Holds the id of the photo awaiting removal confirmation, or null when no dialog is shown.
    var removingPhoto by remember { mutableStateOf<String?>(null) }
    // Keyed on editor.session, so the selection resets to 0..0 whenever the session changes
    // instead of carrying an old range into other text.
    var selection by remember(editor.session) { mutableStateOf(0 to 0) }
    // Both system back and the header's close go through here, so a dirty draft always asks before
    // vm.closeEditor is called.
    val close: () -> Unit = { if (editor.dirty) leaving = true else vm.closeEditor() }
    // A cancelled pick (null) does nothing.
    val picker = rememberFilePicker { picked -> if (picked != null) vm.addPhoto(picked) }
    // Uploading counts as busy, so publishing, saving, reordering and removing photos are blocked
    // while an upload runs.
    val busy = state.busy || state.uploading
    PoolBackHandler(onBack = close)
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(if (editor.id == null) "Новая новость" else "Новость", if (editor.published) "на сайте" else "черновик", close)
            PoolField(editor.title, vm::setTitle, label = "Заголовок", error = editor.titleError)
            Spacer(Modifier.height(8.dp))
            // The field is built here, not with PoolField, because the bold button needs the
            // selection. The TextFieldValue is rebuilt on each recomposition from editor.body and
            // the locally kept range. onValueChange stores min to max, so a backward selection
            // reaches boldEdit as start <= end.
            androidx.compose.material3.OutlinedTextField(
                value = androidx.compose.ui.text.input.TextFieldValue(
                    editor.body, androidx.compose.ui.text.TextRange(selection.first, selection.second),
                ),
                onValueChange = { v ->
                    selection = v.selection.min to v.selection.max
                    vm.setBody(v.text)
                },
                label = { Text("Текст") },
                isError = editor.bodyError != null,
                supportingText = editor.bodyError?.let { { Text(it) } },
                modifier = Modifier.fillMaxWidth(),
                minLines = 6,
            )
            SectionKicker("Абзацы — через пустую строку, жирный — **так**")
            PoolButton("Жирный", {
                // Works on the current body and the last known range. On success the body is
                // replaced and the selection moves to the shifted range, so the bolded words stay
                // selected; otherwise only the hint is shown.
                val edit = boldEdit(editor.body, selection.first, selection.second)
                if (edit.message != null) vm.showMessage(edit.message) else {
                    vm.setBody(edit.text)
                    selection = edit.start to edit.end
                }
            }, PoolButtonVariant.Secondary, compact = true)
            // 15 is the photo cap; the add button below checks the same limit.
            SectionKicker("Фото · ${editor.images.size} из 15")
            // Thumbnails are looked up in state.thumbs by image id. The index and size are passed
            // so PhotoRow can decide which move buttons to show.
            editor.images.forEachIndexed { index, image ->
                PhotoRow(
                    index, editor.images.size, image, state.thumbs[image.id]?.bitmap, !busy,
                    onMove = { d -> vm.movePhoto(index, d) },
                    onRemove = { removingPhoto = image.id },
                )
            }
            // Disabled at 15 photos or while busy; the label changes while an upload runs.
            PoolButton(
                if (state.uploading) "Загружаем…" else "Добавить фото", picker, PoolButtonVariant.Secondary,
                enabled = !busy && editor.images.size < 15, compact = true,
            )
            Spacer(Modifier.height(16.dp))
            // New or unpublished news gets both publish and save-as-draft. An item already on the
            // site gets only a plain save through savePublished.
            if (editor.id == null || !editor.published) {
                PoolButton("Опубликовать", vm::publishDraft, enabled = !busy, fullWidth = true)
                Spacer(Modifier.height(8.dp))
                PoolButton("Сохранить черновик", vm::saveAsDraft, PoolButtonVariant.Secondary, enabled = !busy, fullWidth = true)
            } else {
                PoolButton("Сохранить", vm::savePublished, enabled = !busy, fullWidth = true)
            }
            Spacer(Modifier.height(96.dp))
        }
        PoolToastHost(state.message, vm::clearMessage)
    }
    // Confirming hides the dialog first, then calls closeEditor, which drops the unsaved changes.
    if (leaving) {
        PoolDialog(
            title = "Закрыть без сохранения?",
            onDismiss = { leaving = false },
            actions = {
                PoolButton("Остаться", { leaving = false }, PoolButtonVariant.Secondary)
                PoolButton("Закрыть", { leaving = false; vm.closeEditor() }, destructive = true)
            },
        ) {
            Text(
                text = "Изменения в заголовке, тексте и фотографиях пропадут.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    // Confirming only calls vm.removePhoto with the id. The dialog text tells the user the photo
    // leaves the news after saving.
    removingPhoto?.let { id ->
        PoolDialog(
            title = "Убрать фото?",
            onDismiss = { removingPhoto = null },
            actions = {
                PoolButton("Отмена", { removingPhoto = null }, PoolButtonVariant.Secondary)
                PoolButton("Убрать", { vm.removePhoto(id); removingPhoto = null }, destructive = true)
            },
        ) {
            Text("Фото уйдёт из новости после сохранения.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
}

/** Фото новости: миниатюра, место в списке и перестановка. */
@Composable
private fun PhotoRow(
    index: Int,
    total: Int,
    image: DraftImage,
    thumb: ImageBitmap?,
    enabled: Boolean,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(PoolCornerSmall)).background(Neutral100),
            contentAlignment = Alignment.Center,
        ) {
            // Without a loaded thumbnail, the tile shows the photo's 1-based position instead.
            if (thumb != null) Image(thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text("${index + 1}", color = Neutral700, fontSize = 13.sp)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("Фото ${index + 1} из $total", color = Ink, fontSize = 14.sp)
            // The size is divided by 1024 and labelled KB; the line is omitted when size is null.
            image.size?.let { Text("${it / 1024} КБ", color = Neutral700, fontSize = 12.5.sp) }
        }
        // Up is hidden on the first row and down on the last, so onMove only ever gets -1 or 1 for
        // a move that stays within the list.
        if (index > 0) PoolButton("↑", { onMove(-1) }, PoolButtonVariant.Ghost, enabled = enabled, compact = true)
        if (index < total - 1) PoolButton("↓", { onMove(1) }, PoolButtonVariant.Ghost, enabled = enabled, compact = true)
        PoolButton("Убрать", onRemove, PoolButtonVariant.Ghost, destructive = true, enabled = enabled, compact = true)
    }
}

// ── Статьи ───────────────────────────────────────────────────────────

@Serializable
private data class ArticleForm(
    val title: String = "",
    val lead: String = "",
    val coverId: String? = null,
    val blocks: List<BlockForm> = emptyList(),
    val published: Boolean = false,
    val next: Int = 0,
    val rubricId: String? = null,
)

/**
 * Only key and type are required when decoding; absent fields take defaults.
 */
@Serializable
private data class BlockForm(
    val key: Int,
    val type: String,
    val text: String = "",
    val ordered: Boolean = false,
    val imageId: String? = null,
    val caption: String = "",
)

/** Форма статьи из загруженной; пункты списков правятся по строке на пункт. */
private fun PoolArticle.toForm() = ArticleForm(
    title = title,
    lead = lead.orEmpty(),
    coverId = cover?.id,
    blocks = blocks.mapIndexed { i, b ->
        BlockForm(i, b.type, b.items?.joinToString("\n") ?: b.text.orEmpty(), b.ordered == true, b.id, b.caption.orEmpty())
    },
    published = published,
    next = blocks.size,
    rubricId = rubricId,
)

/**
 * Turns the form into the save request. Title, lead and text blocks are trimmed. A list block is
 * split back into items by line, trimmed and stripped of blanks, reversing the "\n" join in
 * toForm: "a\n\n b " gives ["a", "b"]. An image block sends imageId and a trimmed caption, which
 * is null when empty. Any other type sends trimmed text. A missing rubric is sent as JsonNull.
 */
private fun ArticleForm.toRequest() = PoolArticleRequest(
    title = title.trim(),
    lead = lead.trim(),
    coverId = coverId,
    blocks = blocks.map { b ->
        when (b.type) {
            "list" -> PoolArticleBlock(
                b.type, items = b.text.lines().map { it.trim() }.filter { it.isNotEmpty() }, ordered = b.ordered,
            )
            "image" -> PoolArticleBlock(b.type, id = b.imageId, caption = b.caption.trim().ifEmpty { null })
            else -> PoolArticleBlock(b.type, text = b.text.trim())
        }
    },
    published = published,
    rubricId = rubricId?.let { JsonPrimitive(it) } ?: JsonNull,
)

/** Вкладка «Статьи» блога: список статей с порядком, рубрики и редактор статьи. */
@Composable
internal fun BlogArticlesPart(state: PoolSettingsState, vm: PoolSettingsViewModel, header: @Composable () -> Unit) {
    // Keyed on Unit, so articles are reloaded each time this tab enters the composition.
    LaunchedEffect(Unit) { vm.loadArticles() }
    // "" — новая статья, null — список.
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    // The flag for the rubrics page. Like editing, it is saveable, so both survive recreation.
    var rubrics by rememberSaveable { mutableStateOf(false) }
    // Сохранённая новая статья открывается как обычная; удалённая закрывается.
    val done = state.articleDone
    // Keyed on done, so each new articleDone value runs once. It sets editing to done.to and then
    // reports the value back through articleDoneTaken.
    LaunchedEffect(done) {
        if (done != null) {
            editing = done.to
            vm.articleDoneTaken(done)
        }
    }
    // The rubrics page takes priority over both the editor and the list.
    if (rubrics) {
        BlogRubricsPage(state, vm) { rubrics = false }
        return
    }
    val id = editing
    if (id != null) {
        // "" is passed on as null, meaning a new article. Closing clears editing and reloads the
        // list.
        ArticleEditor(id.ifEmpty { null }, state, vm) { editing = null; vm.loadArticles() }
        return
    }
    val list = state.articles
    val failed = state.articlesFailed
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = PoolScreenPadding)) {
        header()
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PoolButton("Статья", { editing = "" }, icon = Res.drawable.ic_plus)
            PoolButton("Рубрики", { rubrics = true }, PoolButtonVariant.Secondary)
        }
        Spacer(Modifier.height(8.dp))
        // The error shows only while no list is loaded; once a list exists it keeps showing. Row
        // moves are disabled while state.saving. The first row gets no up button and the last no
        // down button.
        when {
            list == null && failed != null -> ErrorState("Статьи не загрузились", failed, vm::loadArticles)
            list == null -> Box(Modifier.fillMaxWidth().height(120.dp)) { Loading() }
            list.items.isEmpty() -> EmptyState("Статей пока нет", "Напишите первую — кнопка «+ Статья» вверху.")
            else -> list.items.forEachIndexed { i, row ->
                ArticleRow(row, i > 0, i < list.items.lastIndex, !state.saving, { editing = row.id }) { d ->
                    vm.moveArticle(row.id, d)
                }
            }
        }
        Spacer(Modifier.height(96.dp))
    }
}

/**
 * Each article row shows its status, its rubric title when not blank, and its last change date,
 * joined by " · ". Open is always enabled; only the move buttons follow the enabled flag.
 */
@Composable
private fun ArticleRow(
    row: PoolArticleRow,
    canUp: Boolean,
    canDown: Boolean,
    enabled: Boolean,
    onOpen: () -> Unit,
    onMove: (Int) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(row.title.ifBlank { "Без заголовка" }, color = Ink, style = MaterialTheme.typography.titleSmall)
        Text(
            listOfNotNull(
                if (row.published) "на сайте" else "черновик",
                row.rubric?.title?.takeIf { it.isNotBlank() },
                row.updatedAt?.let { "изменена ${formatDate(it)}" },
            ).joinToString(" · "),
            color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
        )
        FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PoolButton("Открыть", onOpen, PoolButtonVariant.Secondary, compact = true)
            if (canUp) PoolButton("Выше", { onMove(-1) }, PoolButtonVariant.Ghost, enabled = enabled, compact = true)
            if (canDown) PoolButton("Ниже", { onMove(1) }, PoolButtonVariant.Ghost, enabled = enabled, compact = true)
        }
    }
}

/** Редактор статьи: [id] null — новая; блоки текста, списков и картинок. */
@Composable
private fun ArticleEditor(id: String?, state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    // For an existing article, ensureArticle is launched once per id.
    if (id != null) LaunchedEffect(id) { vm.ensureArticle(id) }
    // state.article is used only when its id matches, so a different article loaded earlier is
    // never edited here.
    val article = state.article?.takeIf { it.id == id }
    // Until the article arrives, this shows only a header with back and either Loading or an
    // error. The error's retry calls openArticle.
    if (id != null && article == null) {
        Column(Modifier.fillMaxSize().padding(horizontal = PoolScreenPadding)) {
            ScreenHeader("Статья", onBack = onClose)
            val failed = state.articleFailed
            if (failed != null) ErrorState("Статья не загрузилась", failed, { vm.openArticle(id) }) else Loading()
        }
        return
    }
    // The baseline for both the dirty flag and the save check; a new article starts from an empty
    // ArticleForm.
    val initial = article?.toForm() ?: ArticleForm()
    // The form lives in rememberDraft, keyed by id with ArticleForm's serializer and seeded from
    // initial.
    var form by rememberDraft(ArticleForm.serializer(), id) { initial }
    var deleting by remember { mutableStateOf(false) }
    val spot = rememberSaveSpot()
    val slot = rememberUploadForm()
    // Обложка грузится в слот «…/cover», картинка блока — в «…/block-<key>».
    TakeUploads(state, vm, slot) { upSlot, fileId ->
        val key = upSlot.substringAfterLast("/block-", "").toIntOrNull()
        form = if (key == null) form.copy(coverId = fileId)
        else form.copy(blocks = form.blocks.map { if (it.key == key) it.copy(imageId = fileId) else it })
    }
    val coverPicker = rememberFilePicker { picked -> if (picked != null) vm.uploadPhoto(picked, "$slot/cover") }
    // Block types come from the articles response; if it has none, three built-in types are
    // offered. The map's order sets the order of the add-block buttons.
    val types = state.articles?.blockTypes.orEmpty().ifEmpty { mapOf("text" to "Текст", "list" to "Список", "image" to "Картинка") }
    // The first choice, with an empty key, stands for no rubric. A null rubricId is matched
    // through "", and choosing it stores null again.
    val rubricChoices = listOf(RubricChoice("", "Без рубрики")) +
        state.articles?.rubrics.orEmpty().map { RubricChoice(it.id, it.title) }
    // The dirty flag is data-class equality with initial over every field, next included.
    SettingsPageColumn(article?.title ?: "Новая статья", if (form.published) "на сайте" else "черновик", form != initial, onClose) {
        PoolField(form.title, { form = form.copy(title = it) }, label = "Заголовок")
        PoolField(form.lead, { form = form.copy(lead = it) }, label = "Вступление", singleLine = false, minLines = 2)
        SectionKicker("Рубрика")
        PoolSegment(
            rubricChoices, rubricChoices.firstOrNull { it.key == (form.rubricId ?: "") }, { it.title },
            { form = form.copy(rubricId = it.key.ifEmpty { null }) },
        )
        SectionKicker("Обложка")
        // A thumbnail is requested for each cover id; the image appears once state.thumbs holds
        // it.
        form.coverId?.let { cover ->
            state.thumbs[cover]?.let { Image(it, null, Modifier.fillMaxWidth().height(160.dp), contentScale = ContentScale.Crop) }
            LaunchedEffect(cover) { vm.loadThumb(cover) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PoolButton(if (form.coverId == null) "Загрузить обложку" else "Заменить обложку", coverPicker,
                PoolButtonVariant.Secondary, enabled = !state.uploading, compact = true)
            // Removing the cover only clears coverId in the form; the request sent on save then
            // has no cover.
            if (form.coverId != null) PoolButton("Убрать", { form = form.copy(coverId = null) }, PoolButtonVariant.Ghost, compact = true)
        }
        form.blocks.forEachIndexed { i, b ->
            SectionKicker("${i + 1}. ${types[b.type] ?: b.type}")
            // Each block gets its own upload slot from its key, and edits are written back by
            // matching key rather than position, so reordering never sends changes to the wrong
            // block.
            ArticleBlockFields(b, state, vm, "$slot/block-${b.key}") { changed ->
                form = form.copy(blocks = form.blocks.map { if (it.key == b.key) changed else it })
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Swaps are by position, and keys move with their blocks.
                if (i > 0) PoolButton("Выше", { form = form.copy(blocks = form.blocks.swapped(i, i - 1)) }, PoolButtonVariant.Ghost, compact = true)
                if (i < form.blocks.lastIndex) {
                    PoolButton("Ниже", { form = form.copy(blocks = form.blocks.swapped(i, i + 1)) }, PoolButtonVariant.Ghost, compact = true)
                }
                // Removal filters by key; next is left as is, so a removed key is not reused.
                PoolButton("Убрать блок", { form = form.copy(blocks = form.blocks.filter { it.key != b.key }) },
                    PoolButtonVariant.Ghost, destructive = true, compact = true)
            }
        }
        SectionKicker("Добавить блок")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            types.forEach { (type, label) ->
                PoolButton(label, {
                    // A new block takes form.next as its key, and next grows by one. toForm keys
                    // loaded blocks 0..n-1 and sets next to n. Example: with 3 loaded blocks keyed
                    // 0, 1 and 2, next is 3; adding one gives key 3 and next 4.
                    form = form.copy(blocks = form.blocks + BlockForm(form.next, type), next = form.next + 1)
                }, PoolButtonVariant.Secondary, compact = true)
            }
        }
        PoolConsentCheck(
            checked = form.published, title = "Опубликовать на сайте", subtitle = "Черновик видно только здесь.",
            onToggle = { form = form.copy(published = it) }, legalLinks = false,
        )
        // Saving needs a non-blank title. An existing article must also differ from initial, while
        // a new one can be saved as soon as it has a title.
        BlockSaveButton(
            spot, "article", state, form.title.isNotBlank() && (id == null || form != initial),
            { vm.saveArticle(id, form.toRequest()) }, Modifier.padding(top = 12.dp),
        )
        BlockSaveError(spot, "article", state)
        // Delete is offered only for an existing article.
        if (id != null) {
            PoolButton("Удалить статью", { deleting = true }, PoolButtonVariant.Ghost, destructive = true,
                modifier = Modifier.padding(top = 8.dp))
        }
    }
    // Confirming hides the dialog first, then calls deleteArticle with the id.
    if (deleting && id != null) {
        PoolDialog(
            title = "Удалить статью?",
            onDismiss = { deleting = false },
            actions = {
                PoolButton("Отмена", { deleting = false }, PoolButtonVariant.Secondary)
                PoolButton("Удалить", { deleting = false; vm.deleteArticle(id) }, destructive = true)
            },
        ) {
            Text("«${form.title}» пропадёт с сайта.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
}

/** Поля одного блока статьи: текст, список (по строке на пункт) или картинка с подписью. */
@Composable
private fun ArticleBlockFields(
    block: BlockForm,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    slot: String,
    onChange: (BlockForm) -> Unit,
) {
    // Any type other than image or list falls back to a plain text field, just as toRequest sends
    // text for such types.
    when (block.type) {
        "image" -> {
            // The picker uploads into this block's own slot, so ArticleEditor's upload handler
            // routes the file id back to this block.
            val picker = rememberFilePicker { picked -> if (picked != null) vm.uploadPhoto(picked, slot) }
            block.imageId?.let { img ->
                LaunchedEffect(img) { vm.loadThumb(img) }
                state.thumbs[img]?.let { Image(it, null, Modifier.fillMaxWidth().height(160.dp), contentScale = ContentScale.Crop) }
            }
            // "Загружаем…" shows only when the running upload is this block's slot, but every
            // upload button is disabled during any upload.
            PoolButton(
                if (state.uploading && state.uploadSlot == slot) "Загружаем…"
                else if (block.imageId == null) "Загрузить картинку" else "Заменить картинку",
                picker, PoolButtonVariant.Secondary, enabled = !state.uploading, compact = true,
            )
            PoolField(block.caption, { onChange(block.copy(caption = it)) }, label = "Подпись")
        }
        "list" -> {
            // One item per line; blank lines are dropped when the request is built.
            PoolField(block.text, { onChange(block.copy(text = it)) }, label = "Пункты, по строке", singleLine = false, minLines = 3)
            PoolConsentCheck(
                checked = block.ordered, title = "Нумерованный", subtitle = "Пункты пойдут с номерами.",
                onToggle = { onChange(block.copy(ordered = it)) }, legalLinks = false,
            )
        }
        else -> PoolField(block.text, { onChange(block.copy(text = it)) }, label = "Текст", singleLine = false, minLines = 3)
    }
}

/** Копия списка, где элементы [a] и [b] поменялись местами. */
private fun <T> List<T>.swapped(a: Int, b: Int): List<T> = toMutableList().also {
    // Swaps inside a mutable copy, so the receiver is left unchanged. Both indices must be valid;
    // a == b returns an equal copy.
    val x = it[a]
    it[a] = it[b]
    it[b] = x
}
