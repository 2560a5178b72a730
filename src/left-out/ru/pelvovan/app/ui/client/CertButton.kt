/*
 * Draws the certificate upload button for an inbox item in a row. The label depends on the item's
 * kind, and the button's action is a CertAction that writes the certificate kind and the athlete
 * into the caller's two states.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.Athlete

private class CertButton(
    private val item: InboxItem,
    private val first: PoolButtonVariant,
    private val certKindState: MutableState<CertKind>,
    private val certForState: MutableState<Athlete?>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Only InboxKind.CertMissing gets "upload certificate"; every other kind gets "upload a
        // new one".
        val s = if (item.kind == InboxKind.CertMissing)
            "Загрузить справку"
        else
            "Загрузить новую"
        PoolButton(
            s,
            remember(item) { CertAction(item, certKindState, certForState) },
            first,
            compact = true,
        )
    }
}
