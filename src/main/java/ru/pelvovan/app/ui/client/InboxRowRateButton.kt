/*
 * Compact «Оценить» button, in the caller's variant, whose click puts the row's review into
 * rateFor.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.PendingReview

/** «Оценить» — выбирает отзыв для оценки. */
@Composable
@Suppress("NAME_SHADOWING")
internal fun InboxRowRateButton(
    item: InboxItem,
    variant: PoolButtonVariant,
    rateFor: androidx.compose.runtime.MutableState<PendingReview?>,
) {
    PoolButton(
        text = "Оценить",
        onClick = remember(item) { InboxRowRateAction(item, rateFor) },
        variant = variant,
        compact = true,
    )
}
