package ru.pelvovan.app.ui.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.decodeThumbnail
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.RefreshOnReturn
import ru.pelvovan.app.data.remote.ApiService

/**
 * Объявление с сайта.
 *
 * [id] — идентификатор объявления.
 */
@Serializable
data class SiteNotice(
    val id: String = "",
    val title: String = "",
    val text: String = "",
    val link: SiteNoticeLink? = null,
    val color: SiteNoticeColor? = null,
    val version: String = "",
    val image: SiteNoticeImage? = null,
    /** Одиночный праздничный эффект; используется, только если [effects] пуст. */
    val effect: String = "none",
    /** Праздничные эффекты. */
    val effects: List<String> = emptyList(),
    @SerialName("effect_mode") val effectMode: String = "once",
    /** Длительность эффекта в секундах. */
    @SerialName("effect_seconds") val effectSeconds: Int = 3,
) {
    /** Эффекты из [effects] (или из [effect], если список пуст), оставленные только среди известных. */
    val effectList: List<String>
        get() = (effects.ifEmpty { listOf(effect) })
            .filter { it in CELEBRATION_EFFECTS }
}

private const val NOTICE_IMAGE_PX = 900

/** Из `/api/v1/public/pool/media/{uuid}` вытаскивает id (или null). */
private fun imageId(url: String?): String? =
    Regex("^/api/v1/public/pool/media/([0-9a-fA-F-]{36})$")
        .find(url ?: "")
        ?.groupValues
        ?.get(1)

/**
 * Скачивает картинку уведомления и декодирует с downsample. Только наши
 * `/media/` (без внешних).
 */
suspend fun ApiService.noticeImage(url: String?): ImageBitmap? {
    // Only an exact media path with a 36-character id passes, so any other URL returns null
    // without a request.
    val id = imageId(url) ?: return null
    return try {
        val response = client.get("public/pool/media/$id")
        val bytes = response.body<ByteArray>()
        // Decoding runs off the main thread and is downsampled to NOTICE_IMAGE_PX.
        withContext(Dispatchers.Default) { decodeThumbnail(bytes, NOTICE_IMAGE_PX) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }
}

private const val SITE_ORIGIN = "https://swim-club.example"

/** Разбирает `#RRGGBB` в непрозрачный цвет (или null). */
private fun hex(value: String?): Color? {
    val t = value?.trim()?.removePrefix("#") ?: return null
    if (t.length != 6) return null
    val v = t.toLongOrNull(16) ?: return null
    // The top byte forces full opacity, so "#1A2B3C" becomes 0xFF1A2B3C and an alpha from the
    // source is never kept.
    return Color(0xFF000000 or v)
}

// Палитра по умолчанию — fallback.
private val DefaultNoticeTokens: List<Color> = listOf(
    Color(0xFFFBEED0),
    Color(0xFFF3D17D),
    Color(0xFF694D08),
    Color(0xFFEAAC12),
    Color(0xFF423005),
)

/** Обёртка: грузит уведомления, показывает карточки, а по `effect` запускает [CelebrationOverlay]. */
@Composable
fun SiteNoticeBanner() {
    val pool = LocalPool.current
    val viewModel: SiteNoticeViewModel = viewModel(
        factory = viewModelFactory { initializer { SiteNoticeViewModel(pool.api, pool.session) } },
    )
    val notices by viewModel.notices.collectAsState()
    val images by viewModel.images.collectAsState()
    val effect by viewModel.effect.collectAsState()

    // Loads on first composition and again on each return to the screen.
    LaunchedEffect(Unit) { viewModel.load() }
    RefreshOnReturn(viewModel::load)

    // Images are keyed by the notice's image URL; until one is loaded, the lookup gives null and
    // the card has no picture.
    notices.forEach { notice ->
        SiteNoticeCard(
            n = notice,
            image = images[notice.image?.url],
            onClose = { viewModel.close(notice) },
        )
    }
    // The effect holds items and a duration; the overlay reports completion through effectDone.
    effect?.let { (items, duration) ->
        CelebrationOverlay(items, duration, viewModel::effectDone)
    }
}

/** Карточка: цвета из [n.color], опциональная картинка, текст, кнопка закрытия, CTA. */
@Composable
fun SiteNoticeCard(
    n: SiteNotice,
    image: ImageBitmap?,
    onClose: (() -> Unit)?,
) {
    val css = n.color?.vars ?: emptyMap()
    val keys = listOf("--nt-fill", "--nt-line", "--nt-ink", "--nt-accent", "--nt-on-accent")
    // All five keys must parse, or the whole palette falls back to the defaults; a partial set is
    // never mixed with default colors.
    val resolved = keys.map { hex(css[it]) }.takeIf { list -> list.none { it == null } }
    val tokens = resolved?.map { it!! } ?: DefaultNoticeTokens
    val fill = tokens[0]
    val line = tokens[1]
    val ink = tokens[2]
    val accent = tokens[3]
    val onAccent = tokens[4]

    val shape = RoundedCornerShape(14.dp)
    // Clipping before the background keeps the fill inside the rounded corners, and the border
    // uses the same shape.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(shape)
            .background(fill)
            .border(1.dp, line, shape),
    ) {
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp),
            )
        }
        Column(Modifier.padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 12.dp)) {
            Row {
                Column(Modifier.weight(1f)) {
                    if (n.title.isNotBlank()) {
                        Text(
                            n.title,
                            color = ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 21.sp,
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    Text(
                        n.text,
                        color = ink,
                        fontSize = 14.5.sp,
                        lineHeight = 20.sp,
                    )
                }
                // The close button appears only when a handler is given.
                if (onClose != null) {
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onClose),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("✕", color = ink, fontSize = 16.sp)
                    }
                }
            }
            // A link with a blank URL hides the button entirely.
            val link = n.link?.takeIf { it.url.isNotBlank() }
            if (link != null) {
                Spacer(Modifier.height(10.dp))
                // A path starting with "/" is made absolute, so "/schedule" opens SITE_ORIGIN +
                // "/schedule"; other URLs are opened as given.
                val href = if (link.url.startsWith("/")) SITE_ORIGIN + link.url else link.url
                Box(
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(accent)
                        .clickable { openUrl(href) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    // A blank label falls back to the default caption.
                    Text(
                        link.label.ifBlank { "Подробнее" },
                        color = onAccent,
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(Modifier.width(1.dp))
            }
        }
    }
}
