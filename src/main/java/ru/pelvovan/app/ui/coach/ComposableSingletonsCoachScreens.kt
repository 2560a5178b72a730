/*
 * Keeps fixed lazy-list item lambdas for the coach screens: an empty state for when everything is
 * done, and spacers of 6 dp and 16 dp.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState

internal object ComposableSingletonsCoachScreens {
    /**
     * Shown as a list item when no tasks are left. Its text says new ones will appear here and
     * also arrive as notifications.
     */
    val allDoneEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState("Всё сделано", "Новое появится здесь — и придёт уведомлением.")
    }
    val smallSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(6.dp))
    }
    val mediumSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
