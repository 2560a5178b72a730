package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Magenta100
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.PoolCornerTiny
import ru.pelvovan.app.data.remote.MoneyCell
import ru.pelvovan.app.data.remote.MoneyCovered
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_check_circle

private val GridRowHeight: Dp = 52.dp
private val GridCellWidth: Dp = 46.dp
private val GridDateWidth: Dp = 48.dp

@Composable
private fun PayCell(
    cell: MoneyCell?,
    billed: Double?,
    guess: MoneyGuess?,
    /* Покрывался ли день переплатой клиента. Учитывается только
     * если ячейка не отмечена сама. */
    covered: MoneyCovered? = null,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Счёт больше оплаты более чем на ½ руб — фиолетовый.
    val diff = if (cell != null && billed != null && billed > 0) billed - cell.amount else 0.0
    // Only an underpayment above half a unit counts, e.g. billed 1000.0 and paid 999.4 gives diff
    // 0.6, which is a surplus, while paid 999.6 gives 0.4, which is not. An overpayment makes diff
    // negative, and a missing or non-positive bill makes it 0.
    val surplus = diff > 0.5
    // Оплачено переплатой полностью → циан, частично → фиолет.
    val coveredOnly = cell == null && covered != null
    // The precedence is the cell's own payment, then coverage by overpayment, then a guess.
    // Coverage is ignored once the cell is marked.
    val bg = when {
        cell != null ->
            if (surplus) Magenta100 else Cyan100
        coveredOnly ->
            if (covered!!.full) Cyan100 else Magenta100
        guess != null -> Magenta100
        else -> Neutral200
    }
    // The outer box spans the whole grid cell, so the tap target is larger than the 30dp badge.
    Box(
        modifier = Modifier
            .width(GridCellWidth)
            .height(GridRowHeight)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(PoolCornerTiny))
                .background(bg),
            contentAlignment = Alignment.Center,
        ) {
            // These branches keep the same order as bg, so the glyph and the background always
            // agree.
            when {
                cell != null ->
                    // Глиф галочки берётся из общего ресурса.
                    Icon(
                        painter = painterResource(Res.drawable.ic_check_circle),
                        contentDescription = "оплачено",
                        modifier = Modifier.size(17.dp),
                        tint = if (surplus) Magenta700 else Cyan700,
                    )
                coveredOnly ->
                    Icon(
                        painter = painterResource(Res.drawable.ic_check_circle),
                        contentDescription = if (covered!!.full) "оплачено переплатой" else "частично оплачено переплатой",
                        modifier = Modifier.size(17.dp),
                        tint = if (covered.full) Cyan700 else Magenta700,
                    )
                guess != null ->
                    Text(
                        "?",
                        color = Magenta700,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp,
                    )
                else -> {}
            }
        }
    }
}

// ──────────────────────── пинч (масштаб таблицы) ────────────────────────

// Коэффициент zoom на момент начала сжима и якорная ячейка под пальцами.
private class PinchAnchor {
    var scaleAtStart: Float = 1f
    /**
     * Indices are Float, so the anchor can fall between cells.
     */
    var dayIdx: Float = 0f
    var lineIdx: Float = 0f
}
