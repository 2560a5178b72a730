/*
 * Holds two reusable lazy-list item lambdas, a loading indicator and a 24 dp bottom spacer. They
 * are stored once in an object, so every reference shares one instance.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.Loading

internal object ComposableSingletonsAdminJournalScreen {
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
