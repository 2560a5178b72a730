/*
 * Renders the compact pair for a make-up session row. The first button loads slots for the athlete
 * and records the athlete in slotsFor. The ghost button prefills an admin question that names the
 * athlete.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant

@Composable
@Suppress("NAME_SHADOWING")
internal fun InboxRowVisitAndAskButtons(
    item: InboxItem,
    viewModel: ClientViewModel,
    variant: PoolButtonVariant,
    slotsFor: androidx.compose.runtime.MutableState<ru.pelvovan.app.data.remote.Athlete>,
    askPrefill: androidx.compose.runtime.MutableState<String>,
) {
    PoolButton(
        text = "Куда можно прийти",
        onClick = remember(item, viewModel) { InboxRowVisitAction(item, viewModel, slotsFor) },
        variant = variant,
        compact = true,
    )
    PoolButton(
        text = "Написать администратору",
        onClick = remember(item) { InboxRowAskAdminAction(item, askPrefill) },
        variant = PoolButtonVariant.Ghost,
        compact = true,
    )
}
