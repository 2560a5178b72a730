/*
 * Reports, for every preference snapshot, whether a value is stored under the access key.
 */
package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialInlinedMap3(private val upstream: Flow<Preferences>, private val sessionStore: SessionStore) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Repeated snapshots give repeated Booleans, because nothing here filters out duplicates.
        upstream.collect(SessionStoreSpecialInlinedMap32(collector, sessionStore))
    }
}
