package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.MutablePreferences

/** Пишет кэш смены и его владельца; null снимает запись. */
private suspend fun writeShiftCache(prefs: MutablePreferences, store: SessionStore, json: String?, owner: String?) {
    // Each key is handled alone: a null owner removes only the owner, keeping json.
    if (json == null) prefs.remove(store.shiftKey) else prefs[store.shiftKey] = json
    if (owner == null) prefs.remove(store.shiftOwnerKey) else prefs[store.shiftOwnerKey] = owner
}
