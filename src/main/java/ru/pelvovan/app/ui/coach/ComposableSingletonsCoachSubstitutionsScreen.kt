/*
 * Holds one lazy-list item lambda: the empty state shown when the coach has not yet given away or
 * received any training.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.pelvovan.app.core.design.EmptyState

internal object ComposableSingletonsCoachSubstitutionsScreen {
    val noHandoffsEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState("Передач пока не было", "Здесь появятся тренировки, которые вы отдаёте или которые отдают вам.")
    }
}
