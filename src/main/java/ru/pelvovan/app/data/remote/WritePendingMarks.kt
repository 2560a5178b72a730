/*
 * Saves the pending-marks JSON and its owner in the same MutablePreferences. Each null argument
 * removes only its own key, so either can be cleared without the other.
 */
package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun writePendingMarks(prefs: MutablePreferences, store: SessionStore, json: String?, owner: String?) {
    if (json == null) prefs.remove(store.marksKey) else prefs[store.marksKey] = json
    if (owner == null) prefs.remove(store.marksOwnerKey) else prefs[store.marksOwnerKey] = owner
}
