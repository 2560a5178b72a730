/*
 * Draws one row of the admin group summary from the GroupFill at the given index. Name, counts,
 * coach and fill come from that item, while the schedule and lane come from the AdminState group
 * with the same id, read from the state on each composition. Without a matching group, those two
 * parts are dropped.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ThinProgressBar
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.GroupFill

internal class AdminSummaryItemContent(
    private val items: List<GroupFill>,
    private val stateDelegate: State<AdminState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items, so the list must pass indices from this same list.
        val fill = items[i]
        val group = stateDelegate.value.groups.firstOrNull { it.id == fill.id }
        // The first slot that has a lane wins. This is null when there is no group or no slot has
        // a lane, which hides the lane part.
        val lane = group?.slots?.firstNotNullOfOrNull { it.lane }
        // The bar uses fillPercent when present, else enrolled*100 over capacity, with capacity
        // raised to at least 1. For example, 7 of 12 gives 58, so 0.58, and a capacity of 0
        // divides by 1.
        Column(Modifier.fillMaxWidth().poolBlock()) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    fill.name,
                    modifier = Modifier.weight(1f),
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Ink,
                    lineHeight = 20.sp,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "${fill.enrolled}/${fill.capacity}",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Ink,
                    lineHeight = 18.sp,
                )
            }
            // Null parts are left out before joining, so the separator never doubles. A blank or
            // missing coach name shows the fixed text, and laneWord gets 1 when the group has no
            // lanes.
            Text(
                listOfNotNull(
                    fill.coachName?.takeIf { it.isNotBlank() } ?: "тренер не назначен",
                    group?.let { scheduleLine(it) },
                    lane?.let { laneWord(it, group?.lanes ?: 1) },
                ).joinToString(" · "),
                fontSize = 13.sp,
                color = Neutral700,
                lineHeight = 17.sp,
            )
            // Falls back to enrolled/capacity when the server gives no percentage
            ThinProgressBar(
                ((fill.fillPercent ?: (fill.enrolled * 100 / fill.capacity.coerceAtLeast(1))) / 100f),
                Modifier.padding(top = 7.dp),
            )
        }
    }
}
