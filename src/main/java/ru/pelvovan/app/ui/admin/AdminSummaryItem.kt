/*
 * Draws one staff row of a lazy list. It takes the member at the given index and the first coach
 * entry in summary with the same id. Both feed an avatar, a bold name line and a grey subtitle
 * inside a poolBlock row, and the phone stands in wherever the name is blank.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.AvatarInitial
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.CoachLoad
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.data.remote.Summary

internal class AdminSummaryItem(
    private val items: List<StaffMember>,
    private val summary: Summary,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the list access throws IndexOutOfBoundsException.
        val member = this@AdminSummaryItem.items[index]
        // This gives null when no coach entry shares the member's id, and staffLoad then receives
        // null.
        val coach = this@AdminSummaryItem.summary.coaches.firstOrNull<CoachLoad> { it.id == member.id }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .poolBlock()
                ,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar falls back to the raw phone, while the title below shows it through
            // formatPhone.
            AvatarInitial(name = member.name.ifBlank { member.phone }, size = 38.dp)
            Spacer(modifier = Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1.0f)) {
                Text(
                    text = member.name.ifBlank { formatPhone(member.phone) },
                    color = Ink,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp
                )
                // listOfNotNull drops a null part, so a lone role title shows without a separator,
                // and both parts read as "title · load".
                Text(text = listOfNotNull(rolesTitle(member.roles), staffLoad(coach, member.roles)).joinToString(" · "), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }
        }
    }
}
