/*
 * Holds three reusable bodies for lazy-list items: a loading indicator, an empty state saying
 * training photos or videos will appear here for two weeks, and a bottom spacer. Each has a
 * LazyItemScope receiver, so it can be passed straight to item().
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading

internal object ComposableSingletonsMediaFeedKt {
    /**
     * Declared as a val on an object, so every use shares one lambda instance instead of creating
     * a new one.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    internal val noMediaEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "Снимков пока нет",
            text = "Тренер пришлёт фото или видео с тренировки — они появятся здесь и будут видны две недели.",
        )
    }

    /**
     * Adds 24 dp of empty height, meant to go after the last item.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
