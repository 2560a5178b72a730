/*
 * Removes every key from the given mutable preferences in one call.
 */
package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun clearPreferences(prefs: MutablePreferences) {
    prefs.clear()
}
