/*
 * Draws a rounded chip in the lane-booking colours and turns lane numbers into runs of consecutive
 * lanes, then into a Russian phrase. laneRuns drops repeats and sorts first, so input order does
 * not matter. lanesWords builds its text from those runs.
 */
package ru.pelvovan.app.ui.common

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
import ru.pelvovan.app.core.design.Cyan200
import ru.pelvovan.app.core.design.Cyan900
import ru.pelvovan.app.core.design.PoolCornerTiny

/** Заливка брони дорожек в сетке чаши: бронь — синим. */
val laneFill: Color = Cyan200

/** Надписи на брони дорожек. */
val laneInk: Color = Cyan900

/** Метка брони дорожек — как [ru.pelvovan.app.core.design.Tag], но в цветах брони. */
@Composable
fun LaneTag(text: String, modifier: Modifier = Modifier) {
    // Clip comes before background so the fill takes the rounded corners, and padding comes after
    // it so the padded area is filled too.
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(PoolCornerTiny))
            .background(laneFill)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = laneInk,
        fontSize = 12.5.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Дорожки подряд, сгруппированные в отрезки: (первая дорожка, сколько подряд).
 * [1, 2, 4] → [(1, 2), (4, 1)].
 */
fun laneRuns(lanes: List<Int>): List<Pair<Int, Int>> {
    val runs = mutableListOf<Pair<Int, Int>>()
    for (lane in lanes.distinct().sorted()) {
        val last = runs.lastOrNull()
        // A run (first, count) ends at first + count - 1, so lane first + count extends it: after
        // (1, 2), lane 3 gives (1, 3), while lane 4 starts (4, 1).
        if (last != null && last.first + last.second == lane) runs[runs.lastIndex] = last.first to last.second + 1
        else runs += lane to 1
    }
    return runs
}

/** Дорожки словами: [2] → «дорожка 2», [1, 2, 4] → «дорожки 1–2, 4»; пусто — «дорожка не указана». */
fun lanesWords(lanes: List<Int>): String {
    val runs = laneRuns(lanes)
    if (runs.isEmpty()) return "дорожка не указана"
    val text = runs.joinToString(", ") { (first, count) ->
        if (count == 1) "$first" else "$first–${first + count - 1}"
    }
    // The phrase is plural whenever there is more than one distinct lane, even within a single
    // run: [3, 3] gives «дорожка 3», but [1, 2] gives «дорожки 1–2».
    return if (lanes.distinct().size == 1) "дорожка $text" else "дорожки $text"
}
