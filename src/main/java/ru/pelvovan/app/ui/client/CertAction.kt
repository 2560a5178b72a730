/*
 * Picks a certificate kind for the item's athlete and stores both kind and athlete in the caller's
 * states.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Athlete

private class CertAction(
    private val item: InboxItem,
    private val certKindState: MutableState<CertKind>,
    private val certForState: MutableState<Athlete?>,
) : () -> Unit {
    override fun invoke() {
        // Only certRequired == false gives CLEARANCE; true, or a null athlete, gives ENTEROBIASIS.
        certKindState.value = if (item.athlete?.certRequired == false) CertKind.CLEARANCE else CertKind.ENTEROBIASIS
        certForState.value = item.athlete
    }
}
