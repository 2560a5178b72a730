package ru.pelvovan.app.ui.common

import androidx.compose.ui.graphics.Color

/**
 * One particle's launch parameters; positions, speeds and radius are in dp, and rotation is in
 * degrees.
 */
private class Spark(
    val kind: String,
    val x: Float, val y: Float,        // старт, в dp
    val vx: Float, val vy: Float,      // скорость, dp/с
    val g: Float,                      // ускорение вниз, dp/с²
    val r: Float,                      // радиус стартовой точки, dp
    val color: Color,
    val startMs: Long,
    val lifeMs: Long,
    val rot: Float,                    // поворот группы, градусы
    val vr: Float,                     // и её скорость, град/с
    val phase: Float,
)
