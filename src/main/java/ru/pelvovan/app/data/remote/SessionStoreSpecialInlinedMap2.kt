/*
 * Exposes a flow of preference snapshots as a flow of nullable string pairs.
 */
package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialInlinedMap2(private val upstream: Flow<Preferences>, private val sessionStore: SessionStore) : Flow<Pair<String?, String?>> {
    override suspend fun collect(collector: FlowCollector<Pair<String?, String?>>) {
        // Upstream is read only while collect runs, and each call starts its own upstream
        // collection.
        upstream.collect(SessionStoreSpecialInlinedMap22(collector, sessionStore))
    }
}
