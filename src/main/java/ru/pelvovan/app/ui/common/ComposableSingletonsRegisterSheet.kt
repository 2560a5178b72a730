package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** Legend row content for the attendance register sheet. */
internal object ComposableSingletonsRegisterSheet {
  /**
   * One Legend per Cell state, in the order the flow row places them. Entries wrap onto new lines
   * when the row runs out of width.
   */
  internal val legend: @Composable() FlowRowScope.() -> Unit = { // RegisterSheet.kt:433
    Legend(
      cell = Cell.Attended,
      label = "был"
    ) // Legend:433
    Legend(
      cell = Cell.Missed,
      label = "не был"
    ) // Legend:434
    Legend(
      cell = Cell.MissedExcused,
      label = "не был, предупредили или справка"
    ) // Legend:435
    Legend(
      cell = Cell.Restored,
      label = "пропуск восстановлен — под ним день"
    ) // Legend:436
    Legend(
      cell = Cell.Pending,
      label = "не отмечено"
    ) // Legend:437
    Legend(
      cell = Cell.Future,
      label = "впереди"
    ) // Legend:438
  }
}
