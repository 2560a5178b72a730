/*
 * Adapts a downstream role collector to receive preferences snapshots, forwarding only the role
 * value from each.
 */
package ru.pelvovan.app.data.remote

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class RoleCollector(
    private val collector: FlowCollector<String?>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A snapshot without roleKey makes this emit null.
        collector.emit(value[store.roleKey])
    }
}
