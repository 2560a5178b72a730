/*
 * Keeps session tokens, role, user id, the chosen server and device-local lists in one Preferences
 * DataStore, all stored as strings. Reads come either as Flows that re-emit on every change or as
 * suspend snapshots taken with first(). Each write is a single edit transaction, so keys changed
 * together are applied together. Switching server drops the token, role and user keys but leaves
 * caches and lists, whereas clear wipes every key. The two comma-separated notice lists keep only
 * their 30 most recent entries.
 */
package ru.pelvovan.app.data.remote

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Java name of the DataStore key factory that the keys below call. */
private object PreferencesKeys {
    /**
     * Every key in this class is built through this one function; two keys with the same name
     * string address the same stored value.
     */
    fun stringKey(name: String) = stringPreferencesKey(name)
}

/**
 * Локальное хранение токенов, выбранного сервера и данных устройства (DataStore).
 */
class SessionStore(storePath: String) {
    /**
     * Every method below reads or edits through this single store.
     */
    private val dataStore = openStore(storePath)

    internal val accessKey = PreferencesKeys.stringKey("access")
    internal val refreshKey = PreferencesKeys.stringKey("refresh")
    internal val roleKey = PreferencesKeys.stringKey("role")
    internal val serverKey = PreferencesKeys.stringKey("server")
    internal val userIdKey = PreferencesKeys.stringKey("user_id")
    internal val marksKey = PreferencesKeys.stringKey("pending_marks")
    internal val marksOwnerKey = PreferencesKeys.stringKey("pending_marks_owner")
    internal val lostMarksKey = PreferencesKeys.stringKey("lost_marks")
    private val lanesKey = PreferencesKeys.stringKey("lanes_window")
    internal val recentSearchKey = PreferencesKeys.stringKey("recent_searches")
    internal val shiftKey = PreferencesKeys.stringKey("shift_cache")
    internal val shiftOwnerKey = PreferencesKeys.stringKey("shift_cache_owner")

    val roleFlow: Flow<String?> = dataStore.data.map { it[roleKey] }
    val ownerFlow: Flow<Pair<String?, String?>> =
        dataStore.data.map { it[roleKey] to it[userIdKey] }
    /**
     * Signed-in status depends only on the access token being present; a stored refresh token or
     * role alone does not count.
     */
    val signedIn: Flow<Boolean> = dataStore.data.map { it[accessKey] != null }
    /**
     * An absent or unrecognised stored key falls back to ServerChoice.DEFAULT, so this flow never
     * emits null.
     */
    val serverFlow: Flow<ServerChoice> = dataStore.data.map { prefs ->
        ServerChoice.entries.find { it.key == prefs[serverKey] } ?: ServerChoice.DEFAULT
    }

    suspend fun access(): String? = dataStore.data.first()[accessKey]
    suspend fun refresh(): String? = dataStore.data.first()[refreshKey]

    /**
     * A null argument removes that key instead of storing it, and both changes land in one edit.
     */
    suspend fun setTokens(access: String?, refresh: String?) {
        dataStore.edit {
            if (access != null) it[accessKey] = access else it.remove(accessKey)
            if (refresh != null) it[refreshKey] = refresh else it.remove(refreshKey)
        }
    }

    /**
     * Returns the raw stored key string rather than a ServerChoice, or the default's key when
     * nothing is stored.
     */
    suspend fun server(): String = dataStore.data.first()[serverKey] ?: ServerChoice.DEFAULT.key

    /** Смена сервера: сессия сбрасывается. */
    suspend fun switchServer(choice: ServerChoice) {
        // Done in one edit so no reader sees the new server paired with the previous server's
        // tokens; pending marks, shift cache and other lists stay in place.
        dataStore.edit {
            it[serverKey] = choice.key
            it.remove(accessKey)
            it.remove(refreshKey)
            it.remove(roleKey)
            it.remove(userIdKey)
        }
    }

    suspend fun save(tokens: TokensResponse) {
        dataStore.edit {
            it[accessKey] = tokens.accessToken
            it[refreshKey] = tokens.refreshToken
            it[roleKey] = tokens.role
            it[userIdKey] = tokens.userId
        }
    }

    /** Обновление токенов на лету: роль перезаписывается только при её изменении. */
    suspend fun saveRefreshed(tokens: TokensResponse) {
        dataStore.edit {
            it[accessKey] = tokens.accessToken
            it[refreshKey] = tokens.refreshToken
            if (it[roleKey] != tokens.role) it[roleKey] = tokens.role
            it[userIdKey] = tokens.userId
        }
    }
    suspend fun setRole(role: String) {
        dataStore.edit { if (it[roleKey] != role) it[roleKey] = role }
    }
    suspend fun userId(): String? = dataStore.data.first()[userIdKey]

    /** Очередь неотправленных отметок и её владелец. */
    suspend fun pendingMarks(): Pair<String?, String?> =
        dataStore.data.first().run { this[marksKey] to this[marksOwnerKey] }
    suspend fun lostMarks(): String? = dataStore.data.first()[lostMarksKey]
    /** Окно переключателя времени дорожек (prefs устройства). */
    suspend fun lanesWindow(): String? = dataStore.data.first()[lanesKey]
    suspend fun setLanesWindow(value: String) {
        dataStore.edit { it[lanesKey] = value }
    }
    suspend fun setLostMarks(value: String?) {
        dataStore.edit { if (value != null) it[lostMarksKey] = value else it.remove(lostMarksKey) }
    }
    /**
     * A null value deletes the queue, but a null owner leaves the stored owner untouched, so an
     * owner can remain after its queue is gone.
     */
    suspend fun setPendingMarks(value: String?, owner: String?) {
        dataStore.edit {
            if (value != null) it[marksKey] = value else it.remove(marksKey)
            if (owner != null) it[marksOwnerKey] = owner
        }
    }

    /** Кэш экрана смены + чей он. */
    suspend fun shiftCache(): Pair<String?, String?> =
        dataStore.data.first().run { this[shiftKey] to this[shiftOwnerKey] }
    /**
     * As with pending marks, a null owner keeps whatever owner was stored before.
     */
    suspend fun setShiftCache(value: String, owner: String?) {
        dataStore.edit {
            it[shiftKey] = value
            if (owner != null) it[shiftOwnerKey] = owner
        }
    }

    // Значения через запятую, без пробелов по краям и пустых.
    private fun csv(raw: String?) = raw.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    // Закрытые анонсы.
    private val noticeClosedKey = PreferencesKeys.stringKey("site_notice_closed")
    // id уже показанных fx-анонсов.
    private val noticeFxKey = PreferencesKeys.stringKey("site_notice_fx")
    suspend fun closedNotices(): Set<String> =
        csv(dataStore.data.first()[noticeClosedKey]).toSet()
    suspend fun closeNotice(version: String) {
        // Subtracting and then appending moves an existing version to the end, so the list has no
        // duplicates and keeps recency order; takeLast(30) then drops the oldest. Example: stored
        // "a,b,c" with version "a" becomes "b,c,a".
        dataStore.edit { it[noticeClosedKey] = (csv(it[noticeClosedKey]) - version + version).takeLast(30).joinToString(",") }
    }
    suspend fun shownNoticeEffects(): Set<String> =
        csv(dataStore.data.first()[noticeFxKey]).toSet()
    suspend fun markNoticeEffect(id: String) {
        // Uses the same move-to-end and 30-entry cap as closeNotice, on its own key.
        dataStore.edit { it[noticeFxKey] = (csv(it[noticeFxKey]) - id + id).takeLast(30).joinToString(",") }
    }

    // Одноразовое скрытие шторки.
    private val maxBarHiddenKey = PreferencesKeys.stringKey("max_bar_hidden")
    /**
     * Any stored value other than exactly "1", including no value, reads as not hidden.
     */
    suspend fun maxBarHidden(): Boolean = dataStore.data.first()[maxBarHiddenKey] == "1"
    suspend fun hideMaxBar() {
        dataStore.edit { it[maxBarHiddenKey] = "1" }
    }
    /** Последние поиски (хранятся на устройстве). */
    suspend fun recentSearches(): String? = dataStore.data.first()[recentSearchKey]
    suspend fun setRecentSearches(value: String?) {
        // Null clears the stored searches; the string's format is left to callers.
        dataStore.edit { if (value != null) it[recentSearchKey] = value else it.remove(recentSearchKey) }
    }

    suspend fun clear() {
        // Removes every key, including the server choice, so server() and serverFlow return the
        // default afterwards.
        dataStore.edit { it.clear() }
    }
    /**
     * Snapshot counterpart of roleFlow, read once from the current data.
     */
    suspend fun role(): String? = dataStore.data.first()[roleKey]
}
