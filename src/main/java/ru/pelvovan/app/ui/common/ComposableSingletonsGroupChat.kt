/*
 * Keeps fixed composable lambdas for lazy-list items and one dialog body, each stored once in an
 * object field so callers reuse the same instance instead of building a new lambda on every
 * composition. None of them reads state or parameters, so their output never changes.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_chat_circle

internal object ComposableSingletonsGroupChatKt {
  /**
   * Vertical gaps here come in three sizes: 4, 8 and 24 dp.
   */
  internal val smallSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(4.dp))
  }

  /**
   * Body text for a warning dialog; maxLines is Int.MAX_VALUE, so the text wraps with no line cap.
   */
  internal val dialogWarningContent: @Composable ColumnScope.() -> Unit = {
      Text(text = "Оно пропадёт у всех в группе — у тренера и у родителей.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp, fontFamily = null, fontWeight = null, fontStyle = null, maxLines = 2147483647, minLines = 1)
    }

  internal val mediumSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
  }

  internal val emptyGroupsItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = "Групп пока нет", text = "Чат появится, когда за вами закрепят группу.", icon = Res.drawable.ic_chat_circle)
  }

  internal val largeSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Loading()
  }
}
