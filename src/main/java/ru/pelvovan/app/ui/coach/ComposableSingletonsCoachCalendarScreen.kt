/*
 * Provides two fixed text blocks for a Column: one says records from a calendar will disappear
 * from the coach's schedule here, and the other warns that the previous one stops working and must
 * be replaced in another calendar. Both use Ink at 14 sp with 19 sp line height and capture
 * nothing, so each is built once.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Ink

/** Composable-лямбды без захвата, вынесенные из CoachCalendarScreen. */
internal object ComposableSingletonsCoachCalendarScreen {
    internal val recordsRemovedNote: @Composable ColumnScope.() -> Unit = {
            Text(
                "Записи из него пропадут из вашего расписания здесь.",
                color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
    internal val previousMonthNote: @Composable ColumnScope.() -> Unit = {
                Text(
                    "Прежняя перестанет работать — в другом календаре её придётся заменить.",
                    color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
                )
            }
}
