/*
 * Click handler that reopens certificate upload for a notification. certRetryOf derives an athlete
 * and a certificate kind from the client state and the note.
 */
package ru.pelvovan.app.ui.client

internal class InboxRowCertRetryAction(
    private val note: ru.pelvovan.app.data.remote.NotificationItem,
    private val state: androidx.compose.runtime.State<ClientState>,
    private val certKind: androidx.compose.runtime.MutableState<CertKind?>,
    private val certFor: androidx.compose.runtime.MutableState<ru.pelvovan.app.data.remote.Athlete?>,
) : () -> Unit {
    override fun invoke() {
        val note = note
        val state = state
        val certKind = certKind
        val certFor = certFor
        // state.value is read at click time, so the retry uses the latest client state.
        val retry = certRetryOf(state.value, note)
        // The pair is (athlete, kind): second goes to certKind and first to certFor.
        certKind.value = retry.second
        certFor.value = retry.first
    }
}
