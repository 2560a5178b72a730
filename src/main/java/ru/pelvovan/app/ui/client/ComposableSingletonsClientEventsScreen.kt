package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState

/**
 * Each lambda lives in an object val, so it is built once and every caller gets the same instance.
 * The LazyItemScope receiver makes each one fit a lazy list item's content slot.
 */
@Suppress("ktlint:standard:class-naming", "ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsClientEventsScreenKt {
    // Shown in the events list when nothing is scheduled yet.
    internal val emptyEventsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "Пока ничего не запланировано",
            "Здесь появятся сборы, соревнования и праздники бассейна."
        )
    }

    // Bottom spacing after the last events list item.
    internal val eventsBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
