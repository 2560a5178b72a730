/*
 * Holds three fixed lazy-list item bodies for the pool schedule screen: a loading placeholder, a
 * hint about empty grid cells and a trailing spacer. As properties of an object, each lambda is
 * created once and shared by every list that uses it.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.PoolScreenPadding

object ComposableSingletonsPoolScheduleScreen {
  val loadingItem: @Composable LazyItemScope.() -> Unit =
      @Composable {
        // The fixed 200dp height keeps the list from collapsing while loading, and the indicator
        // sits at the top start.
        Box(
            modifier = Modifier.fillMaxWidth().height(200.dp),
            contentAlignment = Alignment.TopStart,
        ) {
          Loading()
        }
      }

  val emptyCellHintItem: @Composable LazyItemScope.() -> Unit =
      @Composable {
        Text(
            text =
                "Пустая клетка — свободная вода. Тренировка, у которой не указана дорожка, стоит на ближайшей свободной и подписана временем.",
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 14.dp),
            color = Neutral600,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
      }

  val bottomSpacerItem: @Composable LazyItemScope.() -> Unit =
      @Composable {
        // Leaves 24dp of space after the last list item.
        Spacer(modifier = Modifier.height(24.dp))
      }
}
