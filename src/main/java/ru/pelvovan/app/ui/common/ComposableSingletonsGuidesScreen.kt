/*
 * Uses the same pattern for a guides list: fixed item lambdas kept in object fields, each built
 * once and then reused.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading

internal object ComposableSingletonsGuidesScreenKt {
  internal val largeSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  /**
   * Unlike the group-chat empty item, this EmptyState call passes no icon argument.
   */
  internal val emptyGuidesItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = "Инструкций пока нет", text = "Их добавляет администратор в кабинете на сайте.")
  }

  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }
}
