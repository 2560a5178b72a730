/*
 * Maps each RowStatus to a colour pair: the Ink extension gives the text colour, and Tag picks the
 * matching fill. Both `when` expressions have no else branch, so adding a status breaks
 * compilation until both are updated.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Цвет текста и точки статуса. */
val RowStatus.Ink: Color
    get() = when (this) {
        RowStatus.Crit -> PoolCrit
        RowStatus.Wait -> PoolWait
        RowStatus.Ok -> PoolInk
        RowStatus.Info -> PoolMuted
    }

/** Метка статуса: короткий текст на цветной плашке. */
@Composable
fun Tag(text: String, status: RowStatus = RowStatus.Info, modifier: Modifier = Modifier) {
    val fill = when (status) {
        RowStatus.Crit -> Magenta100
        RowStatus.Wait -> Cyan100
        RowStatus.Ok -> Neutral200
        RowStatus.Info -> Neutral100
    }
    // Clipping before background gives the fill rounded corners. Padding after background keeps
    // the fill behind the space around the text.
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(PoolCornerTiny))
            .background(fill)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = status.Ink,
        fontSize = 12.5.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
