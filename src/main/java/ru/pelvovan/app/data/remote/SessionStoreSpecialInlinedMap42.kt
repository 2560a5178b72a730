/*
 * Forwards every snapshot downstream as exactly one ServerChoice.
 */
package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialInlinedMap42(private val downstream: FlowCollector<ServerChoice>, private val sessionStore: SessionStore) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When serverKey has no entry, byKey receives null.
        downstream.emit(ServerChoice.byKey(value[sessionStore.serverKey]))
    }
}
