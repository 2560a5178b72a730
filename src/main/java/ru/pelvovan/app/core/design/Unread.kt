package ru.pelvovan.app.core.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

/** Полоса у левого края строки, где есть непрочитанное; при [on] = false ничего не рисует. */
fun Modifier.unreadRail(on: Boolean): Modifier =
    if (!on) this else drawBehind { drawRect(Magenta700, size = Size(3.dp.toPx(), size.height)) }

/** Метка непрочитанного («новых: 3»). */
@Composable
fun UnreadTag(text: String) {
    Tag(text, RowStatus.Crit)
}
