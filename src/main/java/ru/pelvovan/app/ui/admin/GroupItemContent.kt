/*
 * Draws one row of the admin group list for the group at a given index. The row shows the name, a
 * subtitle, optional birth years and, for active groups, a seats area plus an enrolled/capacity
 * count. Closed groups show a red-status tag instead. A tap opens the group through the view
 * model. The two MutableState holders are shared with the caller and only passed on to GroupSeats.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.collections.listOfNotNull

import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.Group

class GroupItemContent(
    private val items: List<Group>,
    private val viewModel: AdminViewModel,
    private val lanesFor: MutableState<Group?>,
    private val capacityFor: MutableState<Group?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val group = items[index]
        // Keying on viewModel and group keeps the same click object across recompositions and
        // builds a new one only when either of them changes.
        remember(viewModel, group) { OpenGroupAction(viewModel, group) }.let { onClick ->
            Row(
                modifier = Modifier.fillMaxWidth().poolBlock(onClick = onClick),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the text column take all leftover width, so the count or tag on
                // the right keeps its natural size at the row's end.
                Column(Modifier.weight(1f)) {
                    Text(group.name, style = MaterialTheme.typography.titleSmall)
                    // Only the parts that are non-null are joined, and a blank coach name counts
                    // as absent. With no coach, the subtitle is just the other two parts joined by
                    // " · ".
                    Text(
                        listOfNotNull(
                            disciplineTitle(group.discipline),
                            scheduleLine(group),
                            group.coachName?.takeIf { it.isNotBlank() },
                        ).joinToString(" · "),
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                        color = Neutral700,
                    )
                    // Shown only when birthYears is non-null and non-empty, so a group with no
                    // years gets no extra line. For example, years 2015 and 2016 render as "2015,
                    // 2016 г. р.".
                    group.birthYears
                        ?.takeIf { it.isNotEmpty() }
                        ?.let {
                            Text(
                                "${it.joinToString(", ")} г. р.",
                                fontSize = 13.sp,
                                lineHeight = 17.sp,
                                color = Neutral700,
                            )
                        }
                    // Inactive groups skip the spacer and the seats area entirely.
                    if (group.active) {
                        Spacer(Modifier.height(6.dp))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            GroupSeats(group, lanesFor, capacityFor)
                        }
                    }
                }
                Spacer(Modifier.width(10.dp))
                // Mirrors the seats check above: active groups show enrolled over capacity, for
                // example "12/15", and inactive ones show the closed tag instead.
                if (group.active) {
                    Text(
                        "${group.enrolled}/${group.capacity}",
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Ink,
                    )
                } else {
                    Tag("закрыта", RowStatus.Crit)
                }
            }
        }
    }
}
