package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading

/**
 * A collection of composable singletons for the admin screens.
 */
internal object ComposableSingletons {
    /**
     * Lazy list item lambdas of the admin groups screen.
     */
    object AdminGroupsScreen {
        /**
         * Loading indicator item.
         *
         * @see ru.pelvovan.app.core.design.Loading
         */
        @JvmField
        val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
            Loading()
        }

        /**
         * Empty state item shown when the group has no members.
         *
         * @see ru.pelvovan.app.core.design.EmptyState
         */
        @JvmField
        val emptyStateItem: @Composable LazyItemScope.() -> Unit = @Composable {
            // Title and hint are fixed Russian text rather than string resources. The hint points
            // the user to the «Клиенты» (Clients) tab, where a client is created.
            EmptyState("В группе пока никого",
                "Клиента заводят на вкладке «Клиенты»")
        }

        /**
         * Spacer item with a height of 24 dp.
         */
        @JvmField
        val spacerItem: @Composable LazyItemScope.() -> Unit = @Composable {
            Spacer(modifier = Modifier.height(24.dp))
        }

        /**
         * Spacer item with a height of 24 dp.
         */
        @JvmField
        val spacerAfterEmpty: @Composable LazyItemScope.() -> Unit = @Composable {
            // Same 24 dp as spacerItem but a separate lambda, so changing one spacer's height
            // leaves the other unchanged.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
