/*
 * Renders an editable media strip for pool settings. The caller owns the ordered list of ids, and
 * every add, move or removal comes back as a complete new list through onChange; the list is never
 * changed in place. SettingsMediaBlock reads upload status, MIME types, thumbnails and failure
 * flags from PoolSettingsState, and asks the view model to upload picked files and load image
 * thumbnails. Each id becomes a MediaTile, which draws a MediaPreview square, a position badge, a
 * remove button and two TileArrow buttons whose clicks rebuild the list through the moved
 * extension. An UploadingTile is appended while an upload aimed at this block's directory is
 * running.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.data.remote.POOL_MEDIA_MAX
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Divider
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Neutral900
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus

/** Один квадрат превью — одинаков для плиток ленты и для плитки загрузки. */
private val TILE = 96.dp

/**
 * Блок «Фото и видео»: лента до 10 файлов с загрузкой, перестановкой и
 * удалением. Список id ведёт вызывающий, изменения приходят в [onChange].
 */
@Composable
fun SettingsMediaBlock(
    media: List<String>,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    enabled: Boolean,
    onChange: (List<String>) -> Unit,
) {
    // rememberUpdatedState lets the upload and picker lambdas read the newest list and callback
    // even when they fire after later recompositions. Without it they would append to a stale list
    // and drop edits made in the meantime.
    val currentMedia by rememberUpdatedState(media)
    val currentOnChange by rememberUpdatedState(onChange)
    val uploadForm = rememberUploadForm()
    // This directory string is passed to uploadMedia and compared with state.uploadSlot. That
    // comparison is what ties a running upload to this block rather than to another slot.
    val dir = "$uploadForm/media"
    // A finished id is appended only if it is not already in the list, so delivering the same id
    // twice does not produce a duplicate tile.
    TakeUploads(state, vm, uploadForm) { _, id ->
        if (id !in currentMedia) currentOnChange(currentMedia + id)
    }
    // A null pick, such as a dismissed picker, does nothing. Otherwise the file is sent along with
    // the current list size and this block's directory.
    val picker = rememberFilePicker { picked ->
        if (picked != null) vm.uploadMedia(picked, currentMedia.size, dir)
    }
    // Спиннер «Загружаем…» показываем только для загрузки в слот этого блока.
    val uploading = state.uploading && state.uploadSlot == dir

    // Подкачка миниатюр для фото; перезапускается при смене списка
    // или известных MIME-типов.
    LaunchedEffect(media, state.media) {
        // Only ids whose known MIME starts with "image/" get thumbnail loads. Video ids and ids
        // with a null MIME are skipped, and MediaPreview shows a play card or a label for those
        // instead.
        media.filter { state.media[it]?.startsWith("image/") == true }
            .forEach { vm.loadThumb(it) }
    }

    SectionKicker("Фото и видео · ${media.size} из 10")
    SettingsNote("На сайте фото и видео будут листаться по порядку.")
    // The strip is left out entirely when the list is empty and nothing is uploading into this
    // slot. When the list is empty but an upload is running, the row holds only the spinner tile.
    if (media.isNotEmpty() || uploading) {
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile's callbacks capture its index and this composition's media list. A move or
            // removal is therefore computed from the list exactly as drawn.
            media.forEachIndexed { index, id ->
                MediaTile(
                    position = index,
                    count = media.size,
                    mime = state.media[id],
                    thumb = state.thumbs[id],
                    failed = id in state.thumbsFailed,
                    enabled = enabled,
                    onMove = { d -> onChange(media.moved(index, d)) },
                    onRemove = { onChange(media.filterIndexed { i, _ -> i != index }) },
                )
            }
            if (uploading) UploadingTile()
        }
    }
    Spacer(Modifier.height(10.dp))
    // The button is disabled once the list reaches POOL_MEDIA_MAX. It is also disabled whenever
    // state.uploading is true, even if that upload belongs to another slot.
    val full = media.size >= POOL_MEDIA_MAX
    PoolButton(
        text = if (uploading) "Загружаем…" else "Добавить фото или видео",
        onClick = picker,
        variant = PoolButtonVariant.Secondary,
        icon = Res.drawable.ic_plus,
        enabled = enabled && !state.uploading && !full,
        fullWidth = true,
    )
    // The hint switches from the size limits to the full-strip message once full is true.
    SettingsNote(
        if (full) "В ленте 10 файлов — больше не поместится. Чтобы добавить новый, уберите лишний."
        else "Фото JPEG или PNG до 10 МБ, видео MP4 или MOV до 50 МБ.",
        modifier = Modifier.padding(top = 6.dp),
    )
}

/**
 * Превью одного файла: квадрат side×side с центр-кропом; для видео —
 * карточка с крупным ▶ и, на больших размерах, подписью «видео».
 */
@Composable
fun MediaPreview(
    mime: String?,
    thumb: ImageBitmap?,
    failed: Boolean,
    side: Dp,
    modifier: Modifier = Modifier,
) {
    // A null MIME counts as not a video, so such a file falls through to the thumbnail, label or
    // spinner branches.
    val isVideo = mime?.startsWith("video/") == true
    Box(
        modifier = modifier
            .size(side)
            .clip(RoundedCornerShape(PoolCornerSmall))
            .background(if (isVideo) Neutral900 else Neutral100),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order decides what shows. A video always gets the play card, even if a thumbnail
        // exists. Any thumbnail beats the null-MIME and failed checks. For example, mime
        // "image/png" with thumb null and failed false reaches the spinner.
        when {
            // At side 96.dp (TILE) the glyph is 22sp and the label is shown. Below 72.dp only a
            // 16sp glyph is drawn.
            isVideo -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "▶",
                    color = Paper,
                    fontSize = if (side < 72.dp) 16.sp else 22.sp,
                    lineHeight = 24.sp,
                )
                if (side >= 72.dp) {
                    Text(
                        text = "видео",
                        color = Paper,
                        fontSize = 12.sp,
                        lineHeight = 15.sp,
                    )
                }
            }
            // Crop scales the bitmap to cover the whole square and trims whatever spills over, so
            // tiles stay uniform.
            thumb != null -> Image(
                bitmap = thumb,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // MIME неизвестен — отдельная плашка «файл».
            mime == null -> Text(
                text = "файл",
                color = Neutral700,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
            // Миниатюру получить не удалось — подпись вместо бесконечного спиннера.
            failed -> Text(
                text = "фото не открылось",
                modifier = Modifier.padding(4.dp),
                color = Neutral700,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                textAlign = TextAlign.Center,
            )
            else -> CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Cyan700,
                strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * Draws one strip tile of fixed TILE width: the preview with overlays on top and a row of arrows
 * below. position is zero-based, and count bounds the right arrow.
 */
@Composable
private fun MediaTile(
    position: Int,
    count: Int,
    mime: String?,
    thumb: ImageBitmap?,
    failed: Boolean,
    enabled: Boolean,
    onMove: (delta: Int) -> Unit,
    onRemove: () -> Unit,
) {
    Column(
        modifier = Modifier.width(TILE),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // Box children are drawn in order, so the badge and the remove button that follow sit
            // on top of the preview.
            MediaPreview(mime, thumb, failed, TILE)
            // Номер — позиция в ленте.
            Text(
                text = "${position + 1}",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(PoolCornerSmall))
                    .background(Neutral900.copy(alpha = 0.7f))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                color = Paper,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
            // When disabled, the remove button is both non-clickable and drawn at half the opacity
            // (0.35 instead of 0.7).
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(26.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(Neutral900.copy(alpha = if (enabled) 0.7f else 0.35f))
                    .clickable(enabled = enabled, onClickLabel = "Убрать", onClick = onRemove),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "×",
                    color = Paper,
                    fontSize = 16.sp,
                    lineHeight = 16.sp,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The left arrow works only when the tile is not first, and the right arrow only when
            // it is not last. For example, with count 3 and position 2, only the left arrow is
            // enabled; with count 1, both are disabled.
            TileArrow("←", "Левее", enabled && position > 0, Modifier.weight(1f)) { onMove(-1) }
            TileArrow("→", "Правее", enabled && position < count - 1, Modifier.weight(1f)) { onMove(1) }
        }
    }
}

/**
 * Плитка идущей загрузки — того же размера, что и превью: спиннер с подписью.
 */
@Composable
private fun UploadingTile() {
    // Uses the same TILE size and background as previews, so the spinner tile lines up with the
    // strip.
    Box(
        modifier = Modifier
            .size(TILE)
            .clip(RoundedCornerShape(PoolCornerSmall))
            .background(Neutral100),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Cyan700,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Загружаем…",
                color = Neutral700,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
        }
    }
}

/** Кнопка-стрелка для перестановки плитки в ленте. */
@Composable
private fun TileArrow(
    arrow: String,
    label: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The same shape serves for both clip and border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(PoolCornerSmall)
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(shape)
            .border(1.dp, Divider, shape)
            .clickable(enabled = enabled, onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled arrows are drawn in a faded neutral color instead of the active cyan.
        Text(
            text = arrow,
            color = if (enabled) Cyan700 else Neutral700.copy(alpha = 0.35f),
            fontSize = 15.sp,
            lineHeight = 18.sp,
        )
    }
}

/** Копия списка, где элемент [index] сдвинут на [delta] позиций; за край не уходит. */
private fun <T> List<T>.moved(index: Int, delta: Int): List<T> {
    // The target is clamped to 0..lastIndex of the original list, so moving past either end leaves
    // the element at that end. For [a,b,c] with index 1 and delta 1: to=2, removeAt(1) leaves
    // [a,c], and add(2,b) gives [a,c,b]. The add at lastIndex is valid because the removal has
    // shortened the list by one.
    val to = (index + delta).coerceIn(0, lastIndex)
    return toMutableList().apply { add(to, removeAt(index)) }
}
