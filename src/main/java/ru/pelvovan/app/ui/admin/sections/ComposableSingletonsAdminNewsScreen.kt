/*
 * Holds fixed composable lambdas for the news admin list and its discard prompt. The list items
 * are a loading indicator, an empty state and a bottom spacer.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading

internal object ComposableSingletonsAdminNewsScreen {
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    /**
     * The empty-state text points the user to the «+ Новость» button at the top to write the first
     * item.
     */
    val noNewsEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "Новостей пока нет",
            text = "Напишите первую — кнопка «+ Новость» вверху.",
        )
    }

    /**
     * Adds 96 dp of trailing space, four times the 24 dp used by the hall and journal lists.
     */
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(96.dp))
    }

    /**
     * Scoped to ColumnScope rather than LazyItemScope, so it is placed inside a column. It warns
     * that edits to the title, text and photos will be lost.
     */
    val discardEditsNote: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Изменения в заголовке, тексте и фотографиях пропадут.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
