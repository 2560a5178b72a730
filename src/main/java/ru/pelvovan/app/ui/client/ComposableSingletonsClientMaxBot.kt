/*
 * Holds one fixed composable lambda for a dialog's text. Its ColumnScope receiver means it must be
 * placed in a Column-type parent, and as an object val it is built once and reused.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Ink

@Suppress("ktlint:standard:class-naming", "ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsClientMaxBotKt {
    // Dialog content telling that notifications stay in the app.
    internal val maxBotNotificationsText: @Composable ColumnScope.() -> Unit = {
        Text(
            "Уведомления останутся здесь, в приложении.",
            color = Ink,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
    }
}
