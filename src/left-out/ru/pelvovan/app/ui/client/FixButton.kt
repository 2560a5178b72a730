/*
 * Draws the compact "fix and send" button for an inbox item, whose action calls viewModel.openFix
 * with the item's athlete id.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant

private class FixButton(
    private val item: InboxItem,
    private val viewModel: ClientViewModel,
    private val first: PoolButtonVariant,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The action is rebuilt only when item or viewModel changes between recompositions.
        PoolButton(
            "Исправить и отправить",
            remember(item, viewModel) { FixAthleteAction(item, viewModel) },
            first,
            compact = true,
        )
    }
}
