/*
 * Keeps one fixed ColumnScope composable as a shared val: a 14 sp Ink-coloured warning that edits
 * on the page will be lost because they never reached the server.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Ink

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsPoolSettingsScreen {
  @JvmField
  val unsavedEditsNote: @Composable (ColumnScope.() -> Unit) =
    @Composable {
      Text(
        text = "Правки на этой странице пропадут — на сервер они не ушли.",
        color = Ink,
        fontSize = 14.sp,
        lineHeight = 19.sp,
      )
    }
}
