/*
 * Keeps fixed composable lambdas for the owner analytics screen as shared values, so each one is
 * created once and can be handed around unchanged. Two are plain text labels in Ink at 14.5 sp.
 * Three have LazyItemScope as receiver so they fit lazy list item slots: a loading placeholder, a
 * vertical gap and the visits heading.
 */
package ru.pelvovan.app.ui.owner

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.PoolScreenPadding

internal object ComposableSingletons {
  internal object OwnerAnalyticsScreen {
    internal val fromBankStatement: @Composable () -> Unit = {
        Text(
            text = "Из выписки банка",
            color = Ink,
            fontSize = 14.5f.sp,
        )
    }

    internal val markedByPerson: @Composable () -> Unit = {
        Text(
            text = "Отметил человек",
            color = Ink,
            fontSize = 14.5f.sp,
        )
    }

    /**
     * The fixed 240 dp height reserves the same space whatever size Loading draws at, and the
     * indicator sits at the top start corner.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().height(240.dp),
            contentAlignment = Alignment.Companion.TopStart,
        ){ Loading() }
    }

    internal val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(28.dp)) }

    /**
     * Start and end padding come from PoolScreenPadding, with 18 dp above and 4 dp below, so the
     * heading sits closer to the item after it than to the one before.
     */
    internal val visitsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Посещения",
            modifier = Modifier.padding(start = PoolScreenPadding, top = 18.dp, end =
                PoolScreenPadding, bottom = 4.dp),
            color = Ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
  }
}
