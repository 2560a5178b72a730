/*
 * Holds fixed composable lambdas for the search screen's lazy list as fields of a single object,
 * so each piece of static content is built once and reused rather than recreated on every
 * recomposition. Each lambda runs inside a LazyItemScope and draws one list state: a "recently"
 * heading, a hint to keep typing, a loading spinner, an empty-result message, or a closing gap.
 */
package ru.pelvovan.app.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Cyan
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_magnifying_glass

object ComposableSingletonsSearchScreen {

  @JvmField
  internal var recentKicker: @Composable LazyItemScope.() -> Unit = @Composable {
      Kicker("Недавно")
  }

  @JvmField
  internal var typeMoreHint: @Composable LazyItemScope.() -> Unit = @Composable {
      Text(
          text = "Наберите ещё хотя бы одну букву",
          modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 14.dp),
          color = Neutral700,
          fontSize = 13.5.sp,
          lineHeight = 18.sp
      )
  }

  @JvmField
  internal var loadingIndicator: @Composable LazyItemScope.() -> Unit = @Composable {
      Box(
          modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
          contentAlignment = Alignment.Center
      ) {
        CircularProgressIndicator(color = Cyan, trackColor = Neutral200)
      }
  }

  @JvmField
  internal var nothingFound: @Composable LazyItemScope.() -> Unit = @Composable {
      EmptyState(
          title = "Ничего не нашлось",
          text = "Проверьте, нет ли лишней буквы, или наберите иначе: фамилию, телефон, название раздела.",
          icon = Res.drawable.ic_magnifying_glass
      )
  }

  @JvmField
  internal var bottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
      Spacer(Modifier.height(24.dp))
  }
}
