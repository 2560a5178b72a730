/*
 * Keeps fixed composable rows for a client chat topics list: two section kickers and four vertical
 * spacers, each stored once in the object as a LazyItemScope lambda. Because they are vars, any of
 * them can be replaced on its own, including the three that draw the same 24 dp gap.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.PoolScreenPadding

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsClientChatTopics {
    /**
     * Passes PoolScreenPadding directly through SectionKicker's modifier instead of wrapping the
     * kicker in a Column.
     */
    internal var conversationsKickerItem: @Composable LazyItemScope.() -> Unit = {
        SectionKicker(
            text = "Ваши переписки",
            modifier = Modifier.padding(horizontal = PoolScreenPadding),
        )
    }

    /**
     * Draws a 12 dp gap, half the 24 dp that the other spacers here use.
     */
    internal var newRepliesSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    internal var newRepliesKickerItem: @Composable LazyItemScope.() -> Unit = {
        SectionKicker(
            text = "Новые ответы",
            modifier = Modifier.padding(horizontal = PoolScreenPadding),
        )
    }

    internal var bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal var secondBottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal var conversationsSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
