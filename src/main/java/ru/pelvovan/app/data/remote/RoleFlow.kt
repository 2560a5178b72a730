/*
 * Turns a preferences flow into a flow of the stored role by wrapping each downstream collector in
 * a RoleCollector.
 */
package ru.pelvovan.app.data.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

private class RoleFlow(private val upstream: Flow<Preferences>, private val store: SessionStore) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every collect call subscribes to upstream again.
        upstream.collect(RoleCollector(collector, store))
    }
}
