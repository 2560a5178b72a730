/*
 * Holds ready-made composable lambdas with a LazyItemScope receiver for the fixed rows of a client
 * awards list: an empty-state message, two section kickers and a closing spacer. Each lambda is a
 * single instance kept in the object, so every list item that receives it reuses the same lambda.
 * None of them reads state or parameters.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.PoolScreenPadding

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsClientAwardsScreen {
    internal var emptyAwardsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "Наград пока нет",
            text =
                "Тренер отмечает ими тренировки: за приход, за дисциплину, " +
                    "за старание и за новые навыки. Ниже — за что их дают.",
        )
    }

    /**
     * Wraps the kicker in a Column so that the horizontal PoolScreenPadding insets it from the
     * list edges; receivedKickerItem follows the same pattern.
     */
    internal var hallOfFameKickerItem: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Зал славы")
        }
    }

    internal var receivedKickerItem: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Что получено")
        }
    }

    internal var bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
