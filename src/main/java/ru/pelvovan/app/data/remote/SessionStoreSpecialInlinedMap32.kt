package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SessionStoreSpecialInlinedMap32(private val downstream: FlowCollector<Boolean>, private val sessionStore: SessionStore) : FlowCollector<Preferences> {
    // Emits whether a value is stored under the access key.
    override suspend fun emit(value: Preferences) {
        // Only presence is checked, and a value is emitted for every Preferences update, even when
        // the access key is unchanged.
        downstream.emit(value[sessionStore.accessKey] != null)
    }
}
