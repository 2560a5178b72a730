/*
 * Immutable settings-screen state pairing the loaded Me profile with flags and messages for
 * saving, password change, profile edits and account deletion.
 */
package ru.pelvovan.app.ui.settings

import ru.pelvovan.app.data.remote.AccountDeletionView
import ru.pelvovan.app.data.remote.Me

/**
 * Here loading defaults to true, unlike saving, so a freshly built state already counts as
 * loading.
 */
data class SettingsState(
    val me: Me? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val message: String? = null,
    val info: String? = null,
    val passwordChanged: Boolean = false,
    val passwordError: String? = null,
    val profileSaved: Boolean = false,
    val profileError: String? = null,
    val deletionView: AccountDeletionView? = null,
    val deletionError: String? = null,
    val eraseAt: String? = null,
)
