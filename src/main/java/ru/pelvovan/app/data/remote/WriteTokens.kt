/*
 * Updates the access and refresh tokens in the same MutablePreferences. A null for either one
 * removes just that key and leaves the other as written.
 */
package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun writeTokens(prefs: MutablePreferences, store: SessionStore, access: String?, refresh: String?) {
    if (access == null) prefs.remove(store.accessKey) else prefs[store.accessKey] = access
    if (refresh == null) prefs.remove(store.refreshKey) else prefs[store.refreshKey] = refresh
}
