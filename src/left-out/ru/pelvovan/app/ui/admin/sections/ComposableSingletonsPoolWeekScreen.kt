/*
 * Holds ready-made composable lambdas as @JvmField vals on one object, so every reader gets the
 * same lambda instance. Two of them are lazy-list item bodies, one calling WeekLegend and one
 * adding a 10 dp gap. The third fills a FlowRowScope with status tags and a lane tag.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.ui.common.LaneTag

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsPoolWeekScreen {
  @JvmField
  val `lambda-1`: @Composable (LazyItemScope.() -> Unit) =
    @Composable {
      WeekLegend()
    }

  @JvmField
  val `lambda-2`: @Composable (LazyItemScope.() -> Unit) =
    @Composable {
      Spacer(Modifier.height(10.dp))
    }

  @JvmField
  val `lambda-3`: @Composable (FlowRowScope.() -> Unit) =
    @Composable {
      // Inside a FlowRowScope the tags wrap onto a new line when the row runs out of width, and
      // they appear in the order written here.
      Tag(text = "отменена", status = RowStatus.Crit)
      Tag(text = "перенос", status = RowStatus.Wait)
      Tag(text = "подмена", status = RowStatus.Wait)
      Tag(text = "→ перенесена отсюда", status = RowStatus.Info)
      LaneTag(text = "бронь дорожек")
    }
}
