/*
 * Holds reusable composable lambdas for a lazy list, each with a LazyItemScope receiver:
 * fixed-height spacers and two grey hint texts, one for an empty request list and one for when no
 * workouts exist yet.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

public object ComposableSingletonsClientProgressScreenKt {
  /**
   * Built once as a val of the object, so every use shares the same lambda for a 24 dp gap.
   */
  internal val spacer24: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
  }

  /**
   * The Russian text is split into two literals joined with +, so edit both halves together.
   */
  internal val noRequestsHint: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Заявок нет: здесь появятся запись, перевод, спор о квитанции и другие просьбы админи" +
          "стратору.",
      modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
      color = Neutral700,
      fontSize = 14.sp,
      lineHeight = 19.sp)
  }

  internal val spacer16: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
  }

  /**
   * Matches noRequestsHint in colour and type but uses 4 dp vertical padding instead of 8 dp.
   */
  internal val noWorkoutsHint: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Тренировок ещё не было — ведомость появится после первой.",
      modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 4.dp),
      color = Neutral700,
      fontSize = 14.sp,
      lineHeight = 19.sp)
  }
}
