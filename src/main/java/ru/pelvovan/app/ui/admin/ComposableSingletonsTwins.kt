/*
 * Holds fixed lazy-list item bodies for the possible-duplicates screen: a loading row, an empty
 * state, and a hint on merging duplicate children.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

object ComposableSingletonsTwinsKt {
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    /**
     * Shown when there are no likely duplicate children; the subtitle says that matches will
     * appear on their own.
     */
    internal val noTwinsEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState("Возможных дублей нет", "Похожие дети появятся здесь сами.")
    }

    /**
     * Explains how to resolve a duplicate: archive the extra card from that card, then link the
     * parents with the one-family button. A 24 dp spacer follows the text.
     */
    internal val sameChildHint: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Если это один ребёнок — лишнюю карточку отправьте в архив из её карточки («Убрать из бассейна»), а родителей свяжите кнопкой «Одна семья с…».",
            modifier = Modifier.Companion.padding(horizontal = PoolScreenPadding, vertical = 16.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp
        )
        Spacer(Modifier.height(24.dp))
    }
}
