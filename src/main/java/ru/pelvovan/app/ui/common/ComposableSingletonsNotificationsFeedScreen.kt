/*
 * Holds fixed lazy-list item bodies for the notifications feed: a loading indicator, an
 * empty-state message, a header for already-read entries, and a bottom gap. Each is created once
 * as a property of type LazyItemScope lambda and takes no parameters, so a caller can hand the
 * same instance to every list build instead of making a new lambda each time.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.PoolScreenPadding

/** Shared composable list items used by the notifications feed screen. */
internal object ComposableSingletonsNotificationsFeedScreen {
  /**
   * Shows only the shared Loading indicator and uses nothing from the item scope.
   */
  internal val loadingItem: @Composable() LazyItemScope.() -> Unit = { // NotificationsFeedScreen.kt:185
    Loading()
  }

  internal val emptyItem: @Composable() LazyItemScope.() -> Unit = { // NotificationsFeedScreen.kt:190
    EmptyState(
      title = "Пока тихо",
      text = "Здесь появится всё, о чём бассейн сообщит.",
    )
  }

  /**
   * The Column exists only to apply the standard horizontal screen padding. Top arrangement and
   * Start alignment are the Column defaults, so the padding is the only layout change.
   */
  internal val readSectionHeader: @Composable() LazyItemScope.() -> Unit = { // NotificationsFeedScreen.kt:212
    Column(
      modifier = Modifier.padding(horizontal = PoolScreenPadding),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) { // Column:212
      SectionKicker(text = "Прочитанное") // SectionKicker:213
    } // Column:212
  }

  /**
   * Adds 24 dp of empty vertical space as its own list item.
   */
  internal val bottomSpacer: @Composable() LazyItemScope.() -> Unit = { // NotificationsFeedScreen.kt:229
    Spacer(modifier = Modifier.height(height = 24.dp)) // Spacer:229
  }
}
