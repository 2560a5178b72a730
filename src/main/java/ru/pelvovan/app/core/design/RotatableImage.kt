/*
 * Shows a bitmap inline with quarter-turn buttons and, on tap, opens it in a full-screen dialog
 * with pinch, double-tap and button zoom plus drag panning. The rotation step lives in
 * RotatableImage and reaches the dialog as turns, with onTurn writing back, so both views show the
 * same orientation. Scale and offset live only inside the dialog, and pinch, zoom-in double tap
 * and the +/− buttons all go through zoomTo, which clamps scale and then calls heldOffset.
 * quarterTurns swaps the measured width and height before rotate, which only affects drawing, so a
 * turned image gets a slot of the right size.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Пределы зума: не уменьшать меньше исходного, приближать не дальше 6×.
private const val ZOOM_MAX = 6f
/**
 * From scale 1 the + button gives 1.6, 2.56, 4.096, and then 6.55, which zoomTo clamps to
 * ZOOM_MAX.
 */
private const val ZOOM_STEP = 1.6f // множитель кнопок +/−
/**
 * Used only when the double tap starts from scale 1; any larger scale resets to 1 instead.
 */
private const val ZOOM_TAP = 2.5f // множитель двойного тапа

/**
 * Изображение, которое можно повернуть на 90° кнопками под ним. Тап открывает его в
 * полноэкранном просмотрщике с зумом и перетаскиванием.
 *
 * [key] сбрасывает поворот и открытый просмотр при смене изображения.
 */
@Composable
fun RotatableImage(
    bitmap: ImageBitmap,
    contentDescription: String,
    key: Any? = null,
) {
    // Holds 0..3 quarter turns clockwise; remember(key) drops it to 0 when key changes.
    var rotationStep by remember(key) { mutableStateOf(0) }
    var expanded by remember(key) { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Together with indication = null, the tap opens the viewer without a ripple over the
        // image.
        val interactionSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .clickable(interactionSource = interactionSource, indication = null) {
                    expanded = true
                },
            contentAlignment = Alignment.BottomEnd,
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = contentDescription,
                modifier = if (rotationStep == 0) {
                    // Unrotated images keep the plain full-width fit; quarterTurns is needed only
                    // when the slot has to change shape.
                    Modifier.fillMaxWidth()
                } else {
                    Modifier.quarterTurns(rotationStep)
                },
                contentScale = ContentScale.Fit,
            )
            // Drawn after the image inside a BottomEnd box, so the badge sits over the image's
            // lower right corner.
            Text(
                text = "Увеличить",
                modifier = Modifier
                    .padding(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // Adding 3 modulo 4 turns one step counterclockwise without going negative: 0 becomes
            // 3.
            TextButton(onClick = { rotationStep = (rotationStep + 3) % 4 }) { Text("⟲ 90°") }
            TextButton(onClick = { rotationStep = (rotationStep + 1) % 4 }) { Text("⟳ 90°") }
        }
    }

    if (expanded) {
        // Leaving composition when expanded is false discards the dialog's remembered zoom, so
        // each opening starts at scale 1.
        ZoomedImage(
            bitmap = bitmap,
            contentDescription = contentDescription,
            turns = rotationStep,
            onTurn = { rotationStep = (rotationStep + it) % 4 },
            onClose = { expanded = false },
        )
    }
}

// Держит изображение в кадре: сдвиг не дальше (масштаб − 1)·размер/2 от центра.
private fun heldOffset(offset: Offset, scale: Float, size: IntSize): Offset {
    // At scale 1 extra is 0, so any offset is forced to zero; with a zero container size, before
    // the first measure, it is also zero.
    val extra = scale - 1f
    // Scaling is about the layer centre, so each side overhangs by (scale − 1)·size/2: width 1000
    // at scale 3 allows x in −1000..1000.
    val maxX = size.width * extra / 2f
    val maxY = size.height * extra / 2f
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/**
 * Просмотр изображения во весь экран: щипок, двойной тап и кнопки +/− — зум, перетаскивание —
 * панорама, плавающими кнопками поворачивается на 90° по/против часовой. Поворот хранится в
 * [turns] вызывающего, так что совпадает с изображением под ним и переживает повторное открытие.
 */
@Composable
private fun ZoomedImage(
    bitmap: ImageBitmap,
    contentDescription: String,
    turns: Int,
    onTurn: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // Without the platform default width the dialog content can fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Receives onClose as its back action, the same callback the dialog dismiss uses.
        PoolBackHandler(onBack = onClose)
        var scale by remember { mutableStateOf(1f) }
        var offset by remember { mutableStateOf(Offset.Zero) }
        var containerSize by remember { mutableStateOf(IntSize.Zero) }

        // Держит точку [focus] неподвижной под пальцем при смене масштаба:
        // экранная точка фиксирована, значит её координата в слое (центр + offset) не меняется.
        fun zoomTo(newScale: Float, focus: Offset = Offset.Zero, pan: Offset = Offset.Zero) {
            // Every zoom path through here stays within 1..ZOOM_MAX, so a pinch past 6× stops at
            // 6×.
            val target = newScale.coerceIn(1f, ZOOM_MAX)
            val rel = offset - focus
            // Example: scale 1, offset 0, focus (100, 0), target 2.5 gives −100·2.5 + 100 = −150,
            // so the point 100 px right of centre stays under the finger.
            val moved = rel * (target / scale) + focus + pan
            offset = heldOffset(moved, target, containerSize)
            // Assigned last because the line above divides by the old scale.
            scale = target
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .onSizeChanged { containerSize = it }
                .pointerInput(Unit) {
                    // Double tap toggles between fully zoomed out and ZOOM_TAP centred on the
                    // tapped point; the reset sets state directly and skips zoomTo.
                    detectTapGestures(
                        onDoubleTap = { tap ->
                            if (scale > 1f) {
                                scale = 1f
                                offset = Offset.Zero
                            } else {
                                // The tap position is shifted to centre-relative coordinates
                                // because the layer scales about its centre.
                                zoomTo(
                                    ZOOM_TAP,
                                    focus = tap - Offset(
                                        containerSize.width / 2f,
                                        containerSize.height / 2f,
                                    ),
                                )
                            }
                        },
                    )
                }
                .pointerInput(Unit) {
                    // zoom is the factor since the last event, so it multiplies the current scale;
                    // the gesture's rotation value is ignored.
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        zoomTo(
                            scale * zoom,
                            focus = centroid - Offset(
                                containerSize.width / 2f,
                                containerSize.height / 2f,
                            ),
                            pan = pan,
                        )
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // graphicsLayer scales and translates only at draw time, so layout and containerSize
            // stay at the unzoomed full-screen size.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                    },
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    bitmap = bitmap,
                    contentDescription = contentDescription,
                    modifier = if (turns % 4 == 0) {
                        Modifier.fillMaxSize()
                    } else {
                        Modifier.quarterTurns(turns)
                    },
                    contentScale = ContentScale.Fit,
                )
            }

            // Управление поверх слоя с изображением.
            Box(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // clickable comes after clip and before the inner padding, so the whole pill
                // reacts and the ripple stays rounded.
                Text(
                    text = "Закрыть",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.92f))
                        .clickable(onClick = onClose)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Color.Black,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
                Row(
                    modifier = Modifier.align(Alignment.BottomStart),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // 3 is one counterclockwise step modulo 4; onTurn rotates the inline image as
                    // well.
                    RoundButton("↺") { onTurn(3) }
                    RoundButton("↻") { onTurn(1) }
                }
                Column(
                    modifier = Modifier.align(Alignment.BottomEnd),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // No focus is passed, so the screen centre stays fixed while zooming.
                    RoundButton("+", enabled = scale < ZOOM_MAX) { zoomTo(scale * ZOOM_STEP) }
                    RoundButton("−", enabled = scale > 1f) {
                        // Snaps near-unit results to 1: from 1.7, 1.7 / 1.6 = 1.0625 is below
                        // 1.08, so the view returns fully to scale 1.
                        val next = scale / ZOOM_STEP
                        zoomTo(if (next < 1.08f) 1f else next)
                    }
                }
            }
        }
    }
}

/**
 * A 50 dp white circle; when disabled it dims to 0.4 alpha and the clickable ignores taps.
 */
@Composable
private fun RoundButton(
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(50.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = if (enabled) 0.92f else 0.4f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = Color.Black,
            fontSize = 26.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Повернуть на [turns] четвертей оборота. При нечётном числе четвертей ребёнок меряется с
 * поменянными местами границами, а слот занимает размер повёрнутого прямоугольника; ребёнок
 * размещается по центру слота.
 */
private fun Modifier.quarterTurns(turns: Int): Modifier =
    layout { measurable, constraints ->
        val odd = turns % 2 != 0
        // Если высота не ограничена (например, в колонке), вместо неё берётся ширина.
        val looseHeight = !constraints.hasBoundedHeight
        // For an odd turn this axis becomes the child's width, because after rotating the child's
        // width runs vertically.
        val axis = if (looseHeight) constraints.maxWidth else constraints.maxHeight
        val measured = measurable.measure(
            if (odd) {
                // The new Constraints have zero minimums, so the parent's minimum sizes do not
                // reach the child.
                Constraints(maxWidth = axis, maxHeight = constraints.maxWidth)
            } else {
                // With an even count (a half turn) the child keeps its own orientation and is only
                // limited in height by axis.
                Constraints(maxWidth = constraints.maxWidth, maxHeight = axis)
            },
        )
        // A child measured at 400×300 on an odd turn reports a 300×400 slot, matching what rotate
        // will draw.
        val width = if (odd) measured.height else measured.width
        val height = if (odd) measured.width else measured.height
        layout(width, height) {
            // In that example the child is placed at (−50, 50), so its centre matches the slot
            // centre and rotate, which turns about the centre, lands it exactly in the slot.
            measured.place((width - measured.width) / 2, (height - measured.height) / 2)
        }
    }.rotate(turns * 90f)
