/*
 * Holds two fixed lazy-list item bodies for the new-client screen: a loading indicator, and a hint
 * shown when the chosen year has no vacant groups.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.PoolScreenPadding

object ComposableSingletonsNewClientScreenKt {
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    /**
     * Tells the admin that a client can still be saved without a group, and that such a client
     * goes to the waiting list.
     */
    internal val noVacantGroupsHint: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Для этого года свободных групп нет — создайте клиента без группы, он попадёт в лист ожидания.",
            modifier = Modifier.Companion.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
            color = Cyan700,
            fontSize = (14.5).sp,
            lineHeight = 20.sp
        )
    }
}
