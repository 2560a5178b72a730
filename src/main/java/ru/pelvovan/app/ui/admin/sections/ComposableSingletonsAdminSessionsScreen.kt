/*
 * Holds fixed lazy-list item bodies as shared vals on one object: a loading placeholder, spacers
 * of 6 and 24 dp, and a centred note shown when nobody is enrolled. None of them takes parameters
 * or reads state, so each draws the same output every time it is composed.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsAdminSessionsScreen {
  @JvmField
  val loadingItem: @Composable (LazyItemScope.() -> Unit) =
    @Composable {
      // The fixed 160 dp height keeps the space taken while Loading shows. TopStart pins it to the
      // box's top-left corner instead of centring it.
      Box(modifier = Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.TopStart) {
        Loading()
      }
    }

  @JvmField
  val smallSpacerItem: @Composable (LazyItemScope.() -> Unit) =
    @Composable {
      Spacer(Modifier.height(6.dp))
    }

  @JvmField
  val bottomSpacerItem: @Composable (LazyItemScope.() -> Unit) =
    @Composable {
      // This is the same 24 dp gap as rosterBottomSpacer, but the two are separate fields, so a
      // change to one leaves the other as it is.
      Spacer(Modifier.height(24.dp))
    }

  @JvmField
  val emptyRosterNote: @Composable (LazyItemScope.() -> Unit) =
    @Composable {
      // The text tells the user the roster is empty and says when it will be filled. Side padding
      // uses the shared PoolScreenPadding, and 20 sp line height pairs with 14 sp text.
      Text(
        text =
          "Записанных нет: состав соберётся ночью — тренировки на завтра создаются из " +
            "расписания, а в новую группу детей ещё не записали.",
        modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 24.dp),
        color = Neutral700,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
      )
    }

  @JvmField
  val rosterBottomSpacer: @Composable (LazyItemScope.() -> Unit) =
    @Composable {
      Spacer(Modifier.height(24.dp))
    }
}
