package ru.pelvovan.app.core.design

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

/**
 * Плитки главного экрана: 3 колонки, ширина каждой задаётся сеткой (weight(1f)), не
 * содержимым.
 *
 * Раскладка плитки (сверху вниз):
 *  1. Фоновая картинка (если есть) или мини-иконка на пастельном фоне.
 *  2. Поверх неё — красный/синий счётчик СПРАВА-СВЕРХУ: красный = «НОВОЕ» /
 *     «требует внимания», синий = «ждёт».
 *  3. Подпись: titleSmall с полужирным начертанием 12.5sp, от 2 до 3 строк.
 *     Переносится по целым словам (Paragraph) + переносы Auto.
 *
 * Сетка строится явным Row/Column: высота каждой строки = её самой высокой плитки
 * (`Row`+`IntrinsicSize.Min`), соседи растягиваются через fillMaxHeight. Цвета плиток —
 * собственные константы файла, не из темы.
 */
@Composable
fun HomeTiles(
    tiles: List<HomeTile>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row holds up to three tiles. For example, 7 tiles give rows of 3, 3 and 1, and an
        // empty list renders no rows.
        tiles.chunked(TILES_PER_ROW).forEach { rowTiles ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // fillMaxHeight works here only because the Row is sized by IntrinsicSize.Min, so
                // every tile stretches to the tallest one in its row.
                rowTiles.forEach { tile -> HomeTileCard(tile, Modifier.weight(1f).fillMaxHeight()) }
                // Пустые слоты неполной строки — тоже по 1/3 ширины.
                repeat(TILES_PER_ROW - rowTiles.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * «Живая» плитка с событием: пульсирует фоном и чуть «дышит» размером. Плавный бесконечный
 * цикл (650 мс) — не мигание. Для пустой плитки возвращает константу 0 — цикл не крутится.
 */
@Composable
private fun rememberTilePulse(on: Boolean): Float {
    // The early return skips rememberInfiniteTransition, so an inactive tile runs no animation at
    // all. When `on` flips, the transition leaves or enters composition and the phase restarts
    // from 0.
    if (!on) return 0f
    val transition = rememberInfiniteTransition(label = "tilePulse")
    val value by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 650),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "tilePulsePhase",
    )
    return value
}

// Красная тема (новое/требует внимания) и синяя (просто ждёт) — фиксированные.
private val TileRed = Color(0xFFE53935)
/**
 * The deep shades are the far end of the pulse colour, the active border and the count dot's tone.
 */
private val TileRedDeep = Color(0xFFB71C1C)
private val TileBlue = Color(0xFF2F7BE0)
private val TileBlueDeep = Color(0xFF1D63C9)

private const val TILES_PER_ROW = 3

/**
 * Merged over titleSmall, so these values override the theme's size, weight and line height. With
 * minLines 2 the caption takes at least 30sp of height.
 */
private val TileTitleStyle = TextStyle(
    fontSize = 12.5.sp,
    fontWeight = FontWeight.SemiBold,
    textAlign = TextAlign.Start,
    lineHeight = 15.sp,
    lineBreak = LineBreak.Paragraph,
    hyphens = Hyphens.Auto,
)

/** Показываемое число: «новое/требует внимания» приоритетнее «ждёт». */
private fun HomeTile.count(): Int = when {
    // Priority is badge, then fresh, then waiting. For example, badge=0, fresh=3, waiting=5 shows
    // 3 on red.
    badge > 0 -> badge
    fresh > 0 -> fresh
    else -> waiting
}

/**
 * Red only when badge or fresh is positive. A tile with only `waiting` stays blue.
 */
private fun HomeTile.hasBadge(): Boolean = badge > 0 || fresh > 0

@Composable
private fun HomeTileCard(tile: HomeTile, modifier: Modifier = Modifier) {
    val badge = tile.hasBadge()   // красный (новое / требует внимания)
    // Only a positive count makes the tile active. A count of zero or below leaves it static, with
    // the card colours and no dot.
    val active = tile.count() > 0 // что-то ждёт → плитка «живая» (пульсирует)
    val pulse = rememberTilePulse(active) // 0..1 для пульсации фона
    val shape = RoundedCornerShape(PoolCorner)
    val bg = if (badge) TileRed else TileBlue
    val bgDeep = if (badge) TileRedDeep else TileBlueDeep
    Column(
        modifier = modifier
            .graphicsLayer {
                // «Дыхание»: чуть заметно увеличиваем плитку, синхронно со вспышкой.
                val s = 1f + 0.04f * pulse
                scaleX = s
                scaleY = s
            }
            .clip(shape)
            .background(if (active) lerp(bg, bgDeep, pulse) else PoolCard)
            .border(if (active) 2.dp else 1.dp, if (active) bgDeep else PoolCardLine, shape)
            .clickable(onClick = tile.onClick)
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Блок картинки или мини-иконки с кружком счётчика в правом-верхнем углу.
        Box {
            // `art` takes precedence over `icon`. Both branches use a 4:3 box, so the image area
            // is the same height either way.
            if (tile.art != null) {
                Image(
                    painter = painterResource(tile.art),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f)
                        .clip(RoundedCornerShape(PoolCornerSmall)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f)
                        .clip(RoundedCornerShape(PoolCornerSmall))
                        .background(if (active) Paper else Cyan100),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(tile.icon),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = if (active) Magenta700 else Cyan700,
                    )
                }
            }
            if (active) {
                CountDot(
                    count = tile.count(),
                    tone = bgDeep,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                )
            }
        }
        // Подпись под картинкой на всю ширину, от 2 до 3 строк; на активной плитке — белая.
        Text(
            text = tile.title,
            modifier = Modifier.fillMaxWidth().padding(start = 3.dp, top = 5.dp, end = 3.dp, bottom = 2.dp),
            style = MaterialTheme.typography.titleSmall.merge(TileTitleStyle),
            color = if (active) Color.White else Ink,
            maxLines = 3,
            minLines = 2,
        )
    }
}

@Composable
private fun CountDot(count: Int, tone: Color, modifier: Modifier = Modifier, size: Dp = 22.dp) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.White)
            .border(1.5.dp, tone, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (count > 99) "99" else count.toString(),
            color = tone,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp,
        )
    }
}
