/*
 * Compact ghost button that prefills the admin message with a sick-leave recalculation question
 * for the row's item.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant

/** «Написать администратору» — prefill по перерасчёту. */
@Composable
@Suppress("NAME_SHADOWING")
internal fun InboxRowAskButton(
    item: InboxItem,
    askPrefill: androidx.compose.runtime.MutableState<String>,
) {
    PoolButton(
        text = "Написать администратору",
        onClick = remember(item) { InboxRowAskPrefill(item, askPrefill) },
        variant = PoolButtonVariant.Ghost,
        compact = true,
    )
}
