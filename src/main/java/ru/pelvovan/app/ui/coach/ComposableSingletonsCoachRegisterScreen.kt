/*
 * Holds fixed composable lambdas for the coach register screen. One is a centered hint for a
 * roster that is not ready yet, one is a spacer at the end of the list, and one is the notice text
 * for a dialog.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.Neutral700

internal object ComposableSingletonsCoachRegisterScreen {
    /**
     * This lambda is a lazy-list item. Its text says the roster is built overnight, when the next
     * day's trainings are created from the schedule, so it explains why the list is still empty.
     */
    val rosterPendingHint: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Состав появится ближе к тренировке: он соберётся ночью — тренировки на завтра создаются из расписания.", modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 24.dp), color = Neutral700, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
    }
    /**
     * Leaves 24 dp after the last item, the same as the hint's vertical padding.
     */
    val listEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
    /**
     * Runs in a ColumnScope, so it goes in a dialog's column body. It tells the user that parents
     * are notified and bookings come back, except for children who already used a note to choose
     * another day.
     */
    val dialogNoticeText: @Composable ColumnScope.() -> Unit = {
        Text(text = "Родители получат уведомление, а записи вернутся на место. Кто пришёл бы по справке и уже выбрал по ней другой день, там и останется.", color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
    }
}
