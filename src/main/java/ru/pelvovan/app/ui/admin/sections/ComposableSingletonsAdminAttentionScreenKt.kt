/*
 * Holds fixed composable lambdas that the attention screen's lazy lists can pass as item content:
 * a loading indicator, two EmptyState blocks and a trailing spacer. Each val is built once, when
 * the object initializes, so every use gets the same lambda instance.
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

// Shared item contents for the lazy lists of the attention screen.
object ComposableSingletonsAdminAttentionScreenKt {
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    /**
     * EmptyState receives two fixed strings, a short line and then a longer sentence, so this item
     * looks the same every time it appears.
     */
    internal val noExpiredItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "\u0412\u0441\u0435 \u043f\u0440\u043e\u0434\u043b\u0438\u043b\u0438",
            "\u041f\u0440\u043e\u0441\u0440\u043e\u0447\u0435\u043d\u043d\u044b\u0445 \u0430\u0431\u043e\u043d\u0435\u043c\u0435\u043d\u0442\u043e\u0432 \u0441\u0435\u0439\u0447\u0430\u0441 \u043d\u0435\u0442."
        )
    }

    internal val noMissingItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "\u041d\u0438\u043a\u0442\u043e \u043d\u0435 \u043f\u0440\u043e\u043f\u0430\u043b",
            "\u0412\u0441\u0435, \u043a\u0442\u043e \u0445\u043e\u0434\u0438\u043b, \u0445\u043e\u0434\u044f\u0442 \u0438 \u0441\u0435\u0439\u0447\u0430\u0441."
        )
    }

    /**
     * This adds 24 dp of blank height. It draws nothing and takes no input.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
