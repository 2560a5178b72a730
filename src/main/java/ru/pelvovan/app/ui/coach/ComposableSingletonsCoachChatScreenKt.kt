/*
 * Holds fixed composable bodies for lazy-list items: section headings, vertical gaps, loading
 * indicators, empty-state messages and a privacy note. Each lambda has a LazyItemScope receiver,
 * so it fits as the content of an item in a lazy list. Since they are properties of an object,
 * each lambda is built once and every read returns that same instance. None takes parameters, so
 * what it shows depends only on its fixed text, sizes and the shared design components.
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
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

internal object ComposableSingletonsCoachChatScreenKt {
    /**
     * Headings get horizontal padding of PoolScreenPadding and an explicit zero vertical padding,
     * so any gap above or below them has to come from neighbouring items.
     */
    internal val waitingReplyKicker: @Composable LazyItemScope.() -> Unit = {
        SectionKicker(
            "Ждут ответа",
            Modifier.padding(horizontal = PoolScreenPadding, vertical = 0.dp)
        )
    }
    internal val waitingSectionSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
    internal val chatsLoadingItem: @Composable LazyItemScope.() -> Unit = { Loading() }
    /**
     * Empty state whose text says parents of children from the coach's groups will appear here.
     */
    internal val noPupilsEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "Учеников нет",
            text = "Здесь появятся родители детей из ваших групп."
        )
    }
    /**
     * The text tells the user that search covers a child's surname, a parent's surname or a group.
     */
    internal val nobodyFoundEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "Никого не нашли",
            text = "Ищут по фамилии ребёнка, фамилии родителя или группе."
        )
    }
    internal val recentChatsKicker: @Composable LazyItemScope.() -> Unit = {
        SectionKicker(
            "Недавние разговоры",
            Modifier.padding(horizontal = PoolScreenPadding, vertical = 0.dp)
        )
    }
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
    internal val writeToCoachKicker: @Composable LazyItemScope.() -> Unit = {
        SectionKicker(
            "Написать тренеру лично",
            Modifier.padding(horizontal = PoolScreenPadding, vertical = 0.dp)
        )
    }
    internal val peersLoadingItem: @Composable LazyItemScope.() -> Unit = { Loading() }
    internal val noOtherCoachesEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "Других тренеров пока нет",
            text = "Когда в бассейне появятся коллеги, им можно будет написать здесь."
        )
    }
    /**
     * The two padding calls stack: screen-width horizontal padding first, then 4 dp at the bottom.
     * Colour and the 13/17 sp size and line height are set here directly. The text says only the
     * two people in the chat can see it.
     */
    internal val privateChatNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Переписку видите только вы двое — администрация её не читает.",
            Modifier.padding(horizontal = PoolScreenPadding, vertical = 0.dp)
                .padding(bottom = 4.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp
        )
    }
    internal val peersSectionSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
    /**
     * Loading items and 4 dp spacers repeat below with identical bodies, but each is its own
     * property and its own lambda instance.
     */
    internal val messagesLoadingItem: @Composable LazyItemScope.() -> Unit = { Loading() }
    internal val messagesTopSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
    internal val spareLoadingItem: @Composable LazyItemScope.() -> Unit = { Loading() }
    internal val messagesBottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
    internal val secondSpareLoadingItem: @Composable LazyItemScope.() -> Unit = { Loading() }
    internal val spareSmallSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
}
