/*
 * Keeps constant composable pieces for the support chat screen: two list items, an empty-history
 * message and a 4 dp gap, plus two receiver-less composable slots for an attach-file icon and a
 * small progress spinner. The list items run in LazyItemScope, while the icon and spinner are
 * plain composable lambdas. All are object properties created once and take no inputs, so their
 * text, size and colours are fixed.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_paperclip

/** Shared composable content used by the support chat screen. */
internal object ComposableSingletonsOwnSupportScreen {
  /**
   * Fixed text only: it tells the user that messages go to support and that replies arrive as a
   * notification.
   */
  internal val emptyHistoryItem: @Composable() LazyItemScope.() -> Unit = { // OwnSupportScreen.kt:597
    EmptyState(
      title = "Переписки ещё не было",
      text = "Напишите — сообщение увидит техподдержка, ответ придёт уведомлением.",
    )
  }

  internal val smallSpacer: @Composable() LazyItemScope.() -> Unit = { // OwnSupportScreen.kt:606
    Spacer(modifier = Modifier.height(height = 4.dp)) // Spacer:606
  }

  /**
   * Loads the paperclip drawable through the Compose resources API. The content description labels
   * the icon for accessibility, and the tint is Ink.
   */
  internal val attachIcon: @Composable() () -> Unit = { // OwnSupportScreen.kt:650
    Icon(
      painter = painterResource(resource = Res.drawable.ic_paperclip),
      contentDescription = "Приложить файл",
      modifier = Modifier.size(size = 22.dp),
      tint = Ink
    ) // Icon:650
  }

  /**
   * Indeterminate spinner, because no progress value is passed. At 18 dp with a 2 dp stroke it is
   * slightly smaller than the 22 dp attach icon, and it is drawn in the Paper colour.
   */
  internal val progressIndicator: @Composable() () -> Unit = { // OwnSupportScreen.kt:662
    CircularProgressIndicator(
      modifier = Modifier.size(size = 18.dp),
      color = Paper,
      strokeWidth = 2.dp
    ) // CircularProgressIndicator:662
  }
}
