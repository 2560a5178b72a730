package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits role and user id from one snapshot, as [SessionStore.ownerFlow] does.
 */
class SessionStoreSpecialInlinedMap22(private val downstream: FlowCollector<Pair<String?, String?>>, private val sessionStore: SessionStore) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[sessionStore.roleKey] to value[sessionStore.userIdKey])
    }
}
