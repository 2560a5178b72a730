/*
 * Holds fixed composable lambdas for a hall-of-fame lazy list: a loading indicator, an empty-state
 * message, and a bottom spacer. Each is stored once in an object, so every reference reuses the
 * same instance.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading

internal object ComposableSingletonsAdminHallScreen {
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    /**
     * Shown when no titles have been awarded, telling the user the hall of fame is empty for this
     * season.
     */
    val noAwardsEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "Званий ещё не присуждали",
            text = "За этот сезон зал славы пуст.",
        )
    }

    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
