/*
 * Holds fixed lazy-list item content for the coach absence list. It has three items: an empty
 * state saying the "not attending" feature needs a database update on the pool server, a note that
 * every child in the coach's groups attends, and a 28 dp spacer. Each lambda captures nothing and
 * is stored in an object val, so it is created once and reused.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

/** Composable-лямбды без захвата, вынесенные из CoachAbsence. */
internal object ComposableSingletonsCoachAbsence {
    internal val emptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "«Не ходит» пока не работает",
            text = "На сервере бассейна нужно обновление базы — скажите администратору.",
        )
    }
    /**
     * Indented by PoolScreenPadding and drawn in Neutral700 at 14 sp with 19 sp line height,
     * matching the note text in the other two files.
     */
    internal val noAbsencesText: @Composable LazyItemScope.() -> Unit = {
            Text(
                "Сейчас таких нет: все дети ваших групп ходят.",
                modifier = Modifier.padding(horizontal = PoolScreenPadding),
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    internal val spacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(28.dp)) }
}
