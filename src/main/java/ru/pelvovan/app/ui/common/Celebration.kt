/*
 * Draws a full-screen, real-time particle celebration over the app and a small birthday marker.
 * CelebrationOverlay filters the requested effect names and runs a frame clock into the elapsed
 * state. On the first draw it asks sparks for one precomputed list of Spark records. Every frame
 * then places each spark by a closed-form position formula of elapsed time, instead of stepping
 * its state. The per-kind star, heart and flower helpers draw the shapes, and onDone fires when
 * time runs out or on a tap.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import ru.pelvovan.app.core.design.Neutral700
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/** Длительность праздника (мс). */
const val CELEBRATION_DEFAULT_MS = 3000L

/** Поддерживаемые эффекты. */
val CELEBRATION_EFFECTS = setOf(
    "fireworks", "stars", "snow", "confetti", "hearts",
    "balloons", "bubbles", "leaves", "petals", "flowers",
)

/**
 * Праздничный оверлей поверх всего экрана: конфетти, сердечки, салют,
 * плавающие воздушные шары и пузыри (летят вверх), снег, цветы/лепестки
 * и листья (падают), мерцающие звёзды. Анимация в реальном времени,
 * сама вызывает [onDone] по истечении [durationMs] (тап тоже закрывает).
 *
 * Список [kinds] позволяет накладывать эффекты друг на друга: каждый задаёт
 * свой поток искр, а плотность частиц автоматически ужимается под общее число.
 */
@Composable
fun CelebrationOverlay(kind: String, onDone: () -> Unit) =
    CelebrationOverlay(listOf(kind), CELEBRATION_DEFAULT_MS, onDone)

/**
 * Main overload; the single-kind overload above forwards here with the default duration.
 */
@Composable
fun CelebrationOverlay(
    kinds: List<String>,
    durationMs: Long = CELEBRATION_DEFAULT_MS,
    onDone: () -> Unit,
) {
    // Clamps the duration, so 500 becomes 2000 and 300000 becomes 120000, and every later timing
    // uses this clamped value.
    val durationMs = durationMs.coerceIn(2_000L, 120_000L)
    // The frame loop and the tap handler outlive recompositions, so they read onDone through this
    // state to call the latest lambda without restarting.
    val latestOnDone by androidx.compose.runtime.rememberUpdatedState(onDone)
    // Unknown names are dropped and repeats removed, so ["snow", "foo", "snow"] yields ["snow"].
    val active = remember(kinds) { kinds.filter { it in CELEBRATION_EFFECTS }.distinct() }
    val activeKey = active.joinToString(",")

    // With nothing to draw, onDone is called once from an effect and no popup is shown.
    if (active.isEmpty()) {
        androidx.compose.runtime.LaunchedEffect(activeKey) { latestOnDone() }
        return
    }

    // Elapsed time restarts at zero whenever the active set changes, because it is remembered per
    // key.
    var elapsed by remember(activeKey) { mutableLongStateOf(0L) }
    // Each frame this updates elapsed relative to the first frame's timestamp; the state write
    // invalidates the Canvas draw below, which reads it.
    androidx.compose.runtime.LaunchedEffect(activeKey) {
        val start = androidx.compose.runtime.withFrameMillis { it }
        while (true) {
            elapsed = androidx.compose.runtime.withFrameMillis { it } - start
            // Stops 400 ms after the nominal duration, which matches the fade tail and the spark
            // lifetime set in sparks.
            if (elapsed > durationMs + 400) {
                latestOnDone()
                break
            }
        }
    }
    // The zero-offset position provider puts the popup at the window's top-left corner so the
    // canvas can cover the whole window; focusable = false keeps the popup from taking focus.
    Popup(
        popupPositionProvider = FullScreen,
        properties = PopupProperties(focusable = false),
    ) {
        // Частицы генерятся один раз под размер холста (в первом кадре).
        val particles = remember(activeKey) { mutableListOf<Spark>() }

        // Any tap on the canvas ends the celebration early through the same onDone.
        Canvas(
            modifier = Modifier.fillMaxSize().pointerInput(activeKey) {
                detectTapGestures(onTap = { latestOnDone() })
            },
        ) {
            // Generation waits for the draw phase because spark positions need the canvas width
            // and height; the list is only filled while it is empty.
            if (particles.isEmpty()) {
                particles += sparks(active, size.width, size.height, Random, durationMs)
            }
            val t = elapsed
            // The global fade starts 500 ms before the end and reaches 0 at duration + 400; for
            // 3000 ms, t = 2950 gives (3400 - 2950) / 900 = 0.5.
            val fadeOut = if (t > durationMs - 500) {
                ((durationMs + 400 - t) / 900f).coerceIn(0f, 1f)
            } else 1f

            for (p in particles) {
                // Time local to the spark; fireworks bursts have later start times, while all
                // other sparks start at 0.
                val pt = (t - p.startMs).toFloat()
                if (pt < 0f || pt > p.lifeMs) continue
                // Sideways sway of ±10 px with a period of about 2513 ms (2π·400); the random
                // phase keeps particles out of step.
                val wob = when (p.kind) {
                    "balloons", "hearts", "leaves", "petals", "flowers", "snow", "bubbles" ->
                        sin(p.phase + pt / 400f) * 10f
                    else -> 0f
                }
                // горизонтальный wrap бесшовно выталкивает на другую сторону;
                // вертикаль тоже wrap для всего, кроме салюта
                val xm = size.width + 80f
                // Wraps x into [-40, width + 40); for width 1000, a raw x of 1050 gives (1090 mod
                // 1080) - 40 = -30. The extra + xm makes negative remainders positive.
                val x = ((p.x + p.vx * pt + wob + 40f) % xm + xm) % xm - 40f
                val ym = size.height + 120f
                val yRaw = p.y + p.vy * pt + 0.5f * p.g * pt * pt
                // Gravity term 0.5·g·pt²; non-fireworks wrap y into [-60, height + 60), while
                // fireworks keep their raw y.
                val y = if (p.kind == "fireworks") yRaw else ((yRaw + 60f) % ym + ym) % ym - 60f
                // Fireworks never wrap, so they are skipped once they fall below the screen or
                // leave it sideways.
                if (p.kind == "fireworks" && (y > size.height + 40f || x < -40f || x > size.width + 40f)) continue
                // Fireworks fade linearly over their own life; all kinds are multiplied by the
                // global fadeOut.
                val alpha = (if (p.kind == "fireworks") 1f - pt / p.lifeMs else 1f).coerceIn(0f, 1f) *
                    fadeOut

                when (p.kind) {
                    "fireworks" -> drawCircle(p.color, p.r, Offset(x, y), alpha)
                    "confetti" -> {
                        // Spin is rot + vr·pt degrees around the piece's centre; vr is up to ±0.25
                        // deg/ms, about 250° per second.
                        rotate(degrees = p.rot + p.vr * pt, pivot = Offset(x, y)) {
                            drawRect(
                                p.color,
                                topLeft = Offset(x - p.r / 2, y - p.r / 4),
                                size = androidx.compose.ui.geometry.Size(p.r, p.r / 2f),
                                alpha = alpha,
                            )
                        }
                    }
                    "snow" -> {
                        // A second circle 1.2 px larger in a fixed colour is drawn first so it
                        // rings the flake.
                        drawCircle(Color(0x55385A78), p.r + 1.2f, Offset(x, y), alpha)
                        drawCircle(p.color, p.r, Offset(x, y), alpha)
                    }
                    "stars" -> {
                        // Twinkle factor swings between 0.2 and 1.0 with a period of about 565 ms
                        // (2π·90).
                        val tw = 0.6f + 0.4f * sin(pt / 90f)
                        star(Offset(x, y), p.r, p.color, alpha * tw.coerceIn(0f, 1f))
                    }
                    "hearts" -> heart(Offset(x, y), p.r, p.color, alpha)
                    "balloons" -> {
                        // Oval 1.6r wide by 2r tall centred on the point; the string below runs
                        // from its bottom edge to 2.6r below the centre, leaning 3 px right.
                        drawOval(
                            p.color,
                            topLeft = Offset(x - p.r * 0.8f, y - p.r),
                            size = androidx.compose.ui.geometry.Size(p.r * 1.6f, p.r * 2f),
                            alpha = alpha,
                        )
                        // нитка под шаром
                        drawLine(
                            p.color,
                            Offset(x, y + p.r),
                            Offset(x + 3f, y + p.r * 2.6f),
                            strokeWidth = 2f,
                            alpha = alpha * 0.5f,
                        )
                    }
                    "bubbles" -> {
                        // Bubble layers: a faint fill at 18% alpha, a 2.5 px outline, then a small
                        // white highlight offset up and left by 0.35r.
                        drawCircle(p.color, p.r, Offset(x, y), alpha * 0.18f)
                        drawCircle(
                            p.color, p.r, Offset(x, y), alpha,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.5f),
                        )
                        drawCircle(
                            Color.White, p.r * 0.22f,
                            Offset(x - p.r * 0.35f, y - p.r * 0.35f),
                            alpha * 0.8f,
                        )
                    }
                    "leaves", "petals" -> {
                        // Leaves and petals spin at 0.3 of vr; leaves are drawn narrower (0.45 of
                        // the width) than petals (0.6).
                        rotate(degrees = p.rot + p.vr * pt * 0.3f, pivot = Offset(x, y)) {
                            val thin = if (p.kind == "leaves") 0.45f else 0.6f
                            drawOval(
                                p.color,
                                topLeft = Offset(x - p.r, y - p.r * thin),
                                size = androidx.compose.ui.geometry.Size(
                                    p.r * 2f, p.r * 2f * thin,
                                ),
                                alpha = alpha,
                            )
                        }
                    }
                    "flowers" -> {
                        // Flowers turn slowest, at 0.2 of vr, around their centre.
                        rotate(degrees = p.rot + p.vr * pt * 0.2f, pivot = Offset(x, y)) {
                            flower(Offset(x, y), p.r, p.color, alpha)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Velocities are px/ms, g is px/ms², rot is degrees, vr is deg/ms and phase is radians; startMs
 * and lifeMs are measured on the overlay's elapsed clock.
 */
private data class Spark(
    val kind: String,
    val x: Float, val y: Float,
    val vx: Float, val vy: Float,
    val g: Float,
    val r: Float,
    val color: Color,
    val startMs: Long,
    val lifeMs: Long,
    val rot: Float,
    val vr: Float,
    val phase: Float,
)

/**
 * Shared palette; hearts reuse entries 1 and 4 by index, so reordering it changes their colours.
 */
private val COLORS = listOf(
    Color(0xFFF2B33D), Color(0xFFE24B4A), Color(0xFF1D9E75),
    Color(0xFF378ADD), Color(0xFFD4537E), Color(0xFF7F77DD),
)

// Эффекты, у которых частицы не падают, а плавают ВВЕРХ.
private val RISING = setOf("balloons", "bubbles")

/** Породить частицы для каждого активного эффекта. Плотность ужимается от
 *  числа одновременно запущенных (корень квадратный). */
private fun sparks(
    kinds: List<String>,
    w: Float,
    h: Float,
    rnd: Random,
    durationMs: Long,
): List<Spark> {
    /**
     * Density scale by 1/√n over active kinds; with 4 kinds f = 0.5, so confetti drops from 160 to
     * 80 and each fireworks burst from 70 to 35 sparks.
     */
    val f = 1f / sqrt(kinds.size.toFloat())
    return buildList {
        for (kind in kinds) when (kind) {
            "fireworks" -> {
                // One burst throws sparks radially at 0.09–0.36 px/ms from one point, lasting
                // 900–1400 ms, with about 30% white and the rest in one shared colour.
                fun burst(start: Long, cx: Float, cy: Float) {
                    val col = COLORS.random(rnd)
                    for (i in 0 until (70 * f).toInt()) {
                        val a = rnd.range(0f, (2 * PI).toFloat())
                        val s = rnd.range(0.09f, 0.36f)
                        add(Spark(kind, cx, cy, cos(a) * s, sin(a) * s, 0.00022f,
                            rnd.range(2.5f, 5f),
                            if (rnd.nextFloat() < 0.3f) Color.White else col,
                            start, rnd.range(900f, 1400f).toLong(), 0f, 0f, 0f))
                    }
                }
                // стартовые залпы + повтор каждые ~1.3с за всё время праздника
                val extra = ((durationMs - 3000L).coerceAtLeast(0L) / 1300L).toInt()
                // Four opening bursts plus one per extra 1300 ms of duration beyond 3000; 10000 ms
                // gives 4 + 5 = 9.
                val total = 4 + extra
                for (i in 0 until total) {
                    // Opening bursts at 0, 450, 900 and 1350 ms, then 2650, 3950, …, so 10000 ms
                    // ends with a burst at 7850.
                    val t0 = if (i < 4) i * 450L else 3000L + (i - 3) * 1300L - 1650L
                    burst(t0, rnd.range(w * 0.15f, w * 0.85f), rnd.range(h * 0.12f, h * 0.5f))
                }
            }
            else -> {
                // Baseline particle counts per kind before density scaling; any other name gets
                // 70.
                val baseCount = when (kind) {
                    "confetti" -> 160; "snow" -> 140; "stars" -> 80
                    "hearts" -> 50; "leaves", "bubbles" -> 50
                    "petals" -> 70; "balloons" -> 24; "flowers" -> 40
                    else -> 70
                }
                // Truncation to an integer; with 3 kinds f ≈ 0.577, so balloons get 13 instead of
                // 24.
                val count = (baseCount * f).toInt()
                repeat(count) {
                    val rising = kind in RISING
                    val px = rnd.range(0f, w)
                    // Canvas y grows downward, so rising kinds start below the visible height and
                    // falling kinds start above the top.
                    val py = if (rising) rnd.range(h, h * 1.6f)  // стартуют снизу
                             else rnd.range(-h * 0.6f, 0f)       // падающие — сверху
                    val vx = when (kind) {
                        "leaves", "petals", "flowers" -> rnd.range(-0.05f, 0.05f)
                        "stars" -> rnd.range(0.04f, 0.11f)
                        else -> rnd.range(-0.03f, 0.03f)
                    }
                    // Positive vy moves down; balloons and bubbles get negative speeds to rise.
                    val vy = when (kind) {
                        "confetti" -> rnd.range(0.15f, 0.3f)
                        "snow" -> rnd.range(0.05f, 0.13f)
                        "hearts" -> rnd.range(0.06f, 0.13f)
                        "leaves", "flowers" -> rnd.range(0.06f, 0.12f)
                        "stars" -> rnd.range(0.12f, 0.27f)        // непрерывно пролетают
                        "balloons" -> -rnd.range(0.12f, 0.22f)   // вверх
                        "bubbles" -> -rnd.range(0.08f, 0.18f)    // вверх
                        else -> rnd.range(0.05f, 0.11f)
                    }
                    val r = when (kind) {
                        "confetti" -> rnd.range(8f, 16f)
                        "snow" -> rnd.range(2.5f, 6f)
                        "stars" -> rnd.range(4f, 8f)
                        "hearts" -> rnd.range(10f, 18f)
                        "leaves" -> rnd.range(10f, 16f)
                        "petals" -> rnd.range(7f, 11f)
                        "balloons" -> rnd.range(18f, 28f)
                        "bubbles" -> rnd.range(8f, 22f)
                        "flowers" -> rnd.range(13f, 20f)
                        else -> rnd.range(7f, 11f)
                    }
                    val color = when (kind) {
                        "hearts" -> listOf(COLORS[1], COLORS[4], Color(0xFFF4A3B9)).random(rnd)
                        "leaves" -> listOf(Color(0xFFE9973A), Color(0xFFC9752F),
                            Color(0xFFE2B13C), Color(0xFFA8501D)).random(rnd)
                        "petals" -> listOf(Color(0xFFF8C8D8), Color.White, Color(0xFFF4A3B9)).random(rnd)
                        "flowers" -> listOf(Color(0xFFF4A3B9), Color(0xFFD4537E), Color(0xFFF9D3DF),
                            Color(0xFFB48BE0), Color(0xFFF7C548)).random(rnd)
                        "snow" -> Color.White
                        "stars" -> listOf(Color(0xFFF2B33D), Color(0xFFFFE08A), Color.White).random(rnd)
                        "bubbles" -> Color(0xFFBFE6F2)
                        else -> COLORS.random(rnd)
                    }
                    // No gravity, start 0 and a life equal to the duration plus the 400 ms fade
                    // tail, so these sparks persist until the overlay ends.
                    add(Spark(kind, px, py, vx, vy, 0f, r, color,
                        startMs = 0L, lifeMs = durationMs + 400,
                        rot = rnd.range(0f, 180f), vr = rnd.range(-0.25f, 0.25f),
                        phase = rnd.range(0f, 6.28f)))
                }
            }
        }
    }
}

/**
 * Eight vertices at 45° steps alternate between r and 0.4r, producing a four-pointed star.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.star(
    c: Offset, r: Float, color: Color, alpha: Float,
) {
    val path = androidx.compose.ui.graphics.Path()
    for (i in 0 until 8) {
        val radius = if (i % 2 == 0) r else r * 0.4f
        val a = i * (PI / 4)
        val x = c.x + cos(a).toFloat() * radius
        val y = c.y + sin(a).toFloat() * radius
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color, alpha = alpha)
}

/**
 * Two mirrored cubic curves run from the bottom tip at 0.35r below the centre up to the notch at
 * 0.45r above it.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.heart(
    c: Offset, r: Float, color: Color, alpha: Float,
) {
    val p = androidx.compose.ui.graphics.Path()
    val x = c.x; val y = c.y
    p.moveTo(x, y + r * 0.35f)
    p.cubicTo(x - r * 1.1f, y - r * 0.45f, x - r * 0.45f, y - r * 1.15f, x, y - r * 0.45f)
    p.cubicTo(x + r * 0.45f, y - r * 1.15f, x + r * 1.1f, y - r * 0.45f, x, y + r * 0.35f)
    p.close()
    drawPath(p, color, alpha = alpha)
}

/** Простой цветок: лепестки по кругу + середина. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.flower(
    c: Offset, r: Float, color: Color, alpha: Float,
) {
    // Five petals whose centres sit 0.55r from the middle, each an r by 0.64r oval turned to its
    // own angle in degrees.
    val petal = 5
    for (i in 0 until petal) {
        val a = i * (2 * Math.PI / petal)
        val px = c.x + cos(a.toFloat()) * r * 0.55f
        val py = c.y + sin(a.toFloat()) * r * 0.55f
        rotate(degrees = (a * 180 / Math.PI).toFloat(), pivot = Offset(px, py)) {
            drawOval(
                color,
                topLeft = Offset(px - r * 0.5f, py - r * 0.32f),
                size = androidx.compose.ui.geometry.Size(r, r * 0.64f),
                alpha = alpha,
            )
        }
    }
    // The centre circle has radius 0.3r; a petal colour equal to the one listed value gets a
    // different centre colour than the default.
    drawCircle(
        if (color == Color(0xFFF7C548)) Color(0xFFE9973A) else Color(0xFFF2C94C),
        r * 0.3f, c, alpha,
    )
}

/**
 * Uniform value in [from, until), since nextFloat is in [0, 1).
 */
private fun Random.range(from: Float, until: Float): Float =
    from + nextFloat() * (until - from)

/**
 * Маркер дня рождения: маленький торт + «д.р.» справа.
 */
@Composable
fun BirthdayMark(modifier: Modifier = Modifier) {
    // Lays out the emoji text and the small grey label in one vertically centred row, indented 6
    // dp from the start.
    Row(
        modifier = modifier.padding(start = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text("\uD83C\uDF82", fontSize = 15.sp, lineHeight = 18.sp)
        Text(
            "д.р.",
            color = Neutral700,
            fontSize = 10.5.sp,
            lineHeight = 12.sp,
            modifier = Modifier.padding(start = 2.dp),
        )
    }
}

/** Попап на весь экран: содержимое ставится в левый верхний угол окна. */
private object FullScreen : PopupPositionProvider {
    /**
     * Ignores the anchor and the content size and always returns the zero offset.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset.Zero
}
