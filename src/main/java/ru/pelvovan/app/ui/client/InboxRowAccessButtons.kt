/*
 * Renders two compact buttons for a guardian access request. The first approves the request
 * through the view model and the second declines it. Both are disabled while the client state
 * reports guardianBusy.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant

@Composable
@Suppress("NAME_SHADOWING")
internal fun InboxRowAccessButtons(
    item: InboxItem,
    viewModel: ClientViewModel,
    variant: PoolButtonVariant,
    state: androidx.compose.runtime.State<ClientState>,
) {
    PoolButton(
        text = "Дать доступ",
        onClick = remember(item, viewModel) { InboxRowApproveAccessAction(item, viewModel) },
        variant = variant,
        enabled = !state.value.guardianBusy,
        compact = true,
    )
    PoolButton(
        text = "Не давать",
        onClick = remember(item, viewModel) { InboxRowDeclineAccessAction(item, viewModel) },
        variant = PoolButtonVariant.Ghost,
        enabled = !state.value.guardianBusy,
        compact = true,
    )
}
