/*
 * Forwards each preferences snapshot downstream as a pair of user id and role, in that order.
 */
package ru.pelvovan.app.data.remote

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

private class UserRoleCollector(
    private val collector: FlowCollector<Pair<String?, String?>>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Either side of the pair is null when its key is missing, and a pair is emitted even when
        // both are null.
        collector.emit(value[store.userIdKey] to value[store.roleKey])
    }
}
