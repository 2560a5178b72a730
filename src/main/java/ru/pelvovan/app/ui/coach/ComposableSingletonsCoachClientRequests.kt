/*
 * Supplies fixed lazy-list items for the coach's requests list: an empty state explaining that the
 * administrator's approval of added children will show here, a 28 dp spacer, a loading placeholder
 * and a note for coaches with no groups. Like the other object vals, each lambda captures nothing
 * and is created only once.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

/** Composable-лямбды без захвата, вынесенные из CoachClientRequests. */
internal object ComposableSingletonsCoachClientRequests {
    internal val noRequestsEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "Заявок пока нет",
            text = "Здесь будет видно, согласовал ли администратор ребёнка, которого вы добавили.",
        )
    }
    internal val spacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(28.dp)) }
    /**
     * Wraps Loading in a full-width, 120 dp tall Column, so the item keeps a fixed size while
     * loading instead of taking only Loading's own size.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = { Column(
            Modifier
                .fillMaxWidth()
                .height(120.dp)) { Loading() } }
    /**
     * Explains that a child can only be enrolled into the coach's own group and that the
     * administrator assigns groups. It adds 8 dp of vertical padding on top of the horizontal
     * screen padding.
     */
    internal val noGroupsText: @Composable LazyItemScope.() -> Unit = {
            Text(
                "Своих групп у вас нет — записать ребёнка можно только в свою. Группы назначает администратор.",
                modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
}
