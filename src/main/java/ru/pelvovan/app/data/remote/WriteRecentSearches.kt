/*
 * Writes the recent-searches JSON under recentSearchKey, and removes that key when null is passed.
 */
package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun writeRecentSearches(prefs: MutablePreferences, store: SessionStore, json: String?) {
    if (json == null) prefs.remove(store.recentSearchKey) else prefs[store.recentSearchKey] = json
}
