/*
 * Holds fixed composable lambdas for lazy list items: section headers, a loading indicator,
 * empty-state messages and bottom spacers. Each one is a LazyItemScope extension, so it can be
 * passed straight to a LazyColumn item. Because they are object-level vals, each lambda is created
 * once and the same instance is reused on every call.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.PoolScreenPadding

// Shared, state-free lazy list items used by the admin screens.
internal object ComposableSingletonsAdminScreens {
  /**
   * The Column adds horizontal PoolScreenPadding so the kicker lines up with padded screen
   * content. Its Top/Start settings match the Column defaults.
   */
  val groupOccupancyKicker: @Composable LazyItemScope.() -> Unit = {
    Column(modifier = Modifier.padding(horizontal = PoolScreenPadding),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start)
    {
      SectionKicker("Наполняемость групп")
    }
  }

  /**
   * Leaves 24 dp of space after the last occupancy item.
   */
  val occupancyBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  val allDoneEmptyState: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Всё сделано",
        "Новое появится здесь — и придёт уведомлением.")
  }

  /**
   * Uses the same padded Column layout as groupOccupancyKicker.
   */
  val handledNowKicker: @Composable LazyItemScope.() -> Unit = {
    Column(modifier = Modifier.padding(horizontal = PoolScreenPadding),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start)
    {
      SectionKicker("Разобрано сейчас")
    }
  }

  /**
   * Shows the loading indicator as a single list item.
   */
  val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }

  val nothingFoundEmptyState: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Ничего не нашлось",
        "Попробуйте часть фамилии или номера")
  }

  val searchBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  /**
   * The message says every form is filled in and that the highlight filter can be cleared.
   */
  val formsCompleteEmptyState: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Анкеты у всех заполнены",
        "Выделенных строк не осталось — фильтр можно снять")
  }

  val formsBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }
}
