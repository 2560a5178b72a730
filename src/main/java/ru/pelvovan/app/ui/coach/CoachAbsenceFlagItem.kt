/*
 * Draws one lazy-list item for a flagged athlete, picked by index from the list it was built with.
 * The lambda handed to AbsenceMark writes that athlete into reportFor, which is state the caller
 * owns.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.AbsenceFlag

/** Card of one flagged athlete: name, groups and the absence mark. */
private class CoachAbsenceFlagItem(
    private val items: List<AbsenceFlag>,
    private val reportFor: MutableState<AbsenceFlag?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie within items; an index past the end throws.
        val athlete = items[i]
        Column(Modifier.coachCard().padding(horizontal = 14.dp, vertical = 12.dp)) {
            Text(
                athlete.name,
                color = Ink,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            // The group line is left out when there are no groups; groups A and B show as «A»,
            // «B».
            if (athlete.groups.isNotEmpty()) {
                Text(
                    athlete.groups.joinToString(", ") { "«${it.name}»" },
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
            Spacer(Modifier.height(6.dp))
            // The lambda captures this card's athlete, so each card sets its own athlete.
            AbsenceMark(athlete, { reportFor.value = athlete })
        }
    }
}
