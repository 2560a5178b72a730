/*
 * Maps each preference snapshot to the ServerChoice that ServerChoice.byKey returns for the value
 * stored under serverKey.
 */
package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialInlinedMap4(private val upstream: Flow<Preferences>, private val sessionStore: SessionStore) : Flow<ServerChoice> {
    override suspend fun collect(collector: FlowCollector<ServerChoice>) {
        // Each collect call starts its own upstream collection.
        upstream.collect(SessionStoreSpecialInlinedMap42(collector, sessionStore))
    }
}
