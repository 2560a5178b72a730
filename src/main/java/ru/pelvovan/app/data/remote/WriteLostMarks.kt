/*
 * Stores the lost-marks JSON under lostMarksKey, and removes that key when null is passed.
 */
package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun writeLostMarks(prefs: MutablePreferences, store: SessionStore, json: String?) {
    if (json == null) prefs.remove(store.lostMarksKey) else prefs[store.lostMarksKey] = json
}
