/*
 * Draws one request row's buttons inside the caller's RowScope. Each tap only writes a value into
 * a MutableState holder that the caller passes in.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.PoolRequest

/**
 * Action buttons for one inbox row: an «Анкета» button when the request
 * has an athlete's documents, and the reject button.
 */
private class AdminCertificatesInboxRowButtons(
    private val request: PoolRequest,
    private val documentsForState: MutableState<String?>,
    private val rejectingRequestState: MutableState<PoolRequest?>,
) {
    @Composable
    operator fun invoke(inboxRow: RowScope) {
        // Makes the row the receiver, so RowScope members are in scope while the buttons are
        // emitted.
        with(inboxRow) {
            // When documentsAthlete returns null, no «Анкета» button is drawn. Otherwise the
            // athlete value it returns is what a tap stores in documentsForState.
            documentsAthlete(request)?.let { athlete ->
                PoolButton(
                    text = "Анкета",
                    onClick = { setDocumentsFor(documentsForState, athlete) },
                    variant = PoolButtonVariant.Secondary,
                    fullWidth = true,
                )
            }
            // The reject button is drawn for every request. A tap only stores the request in
            // rejectingRequestState and does not reject it directly.
            PoolButton(
                text = "Отклонить",
                onClick = { setRejectingRequest(rejectingRequestState, request) },
                variant = PoolButtonVariant.Ghost,
                destructive = true,
                fullWidth = true,
            )
        }
    }
}
