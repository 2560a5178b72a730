/*
 * Backs the settings screen with one SettingsState flow that every action changes through
 * copy-based updates while talking to ApiService, SessionStore and the local MarkQueue. Most
 * actions set saving to true, then launch a coroutine in viewModelScope that wraps the server call
 * in runCatching and clears saving on both success and failure. After a profile or password
 * change, refresh reloads the user's own profile, and a counter of role switches stops a slow
 * reload from overwriting a role just chosen. Logout and finishDeletion erase the mark queue and
 * the session before calling the navigation callback. The UI resets one-shot flags through the
 * matching Shown methods.
 */
package ru.pelvovan.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.call.body
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.dropPushToken
import ru.pelvovan.app.data.local.MarkQueue
import ru.pelvovan.app.data.remote.AccountDeleteRequest
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ChangePasswordRequest
import ru.pelvovan.app.data.remote.ProfileRequest
import ru.pelvovan.app.data.remote.ProfileSaved
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.userMessage

/**
 * pendingMarks starts at 0 and keeps its upstream collection for 5 seconds after the last
 * subscriber leaves.
 */
class SettingsViewModel(
    private val api: ApiService,
    private val session: SessionStore,
    /** Очередь неотправленных отметок. */
    private val marks: MarkQueue,
) : ViewModel() {

    /** Число отметок, ждущих отправки. */
    val pendingMarks = marks.pending
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    private val _state = MutableStateFlow(SettingsState())
    val state = _state.asStateFlow()

    /**
     * Counts role switches so that refresh can tell whether one happened while its request was in
     * flight. For example, refresh saves 0, the user switches and the count becomes 1, the
     * response arrives, and because 1 != 0 the session role is left alone.
     */
    private var roleSwitches = 0

    /** Перечитать свой профиль и сверить роль сессии. */
    fun refresh() {
        // Loading is not set here. It is only cleared when the request finishes, so the spinner
        // state comes from the initial SettingsState.
        _state.update { it.copy(saving = false, info = null) }
        val switchesBefore = roleSwitches
        viewModelScope.launch {
            runCatching { api.me() }
                .onSuccess {
                    _state.update { s -> s.copy(loading = false, me = it) }
                    // Сверяемся только если за время запроса пользователь сам не переключал
                    // роль — иначе устаревший ответ затёр бы свежую роль в сессии.
                    if (roleSwitches == switchesBefore && session.role() != it.role) {
                        session.setRole(it.role)
                    }
                }
                .onFailure { _state.update { s -> s.copy(loading = false, info = it.userMessage()) } }
        }
    }

    /**
     * Переключиться на роль [role]: обновить профиль в состоянии, вызвать [onSwitched]
     * и сохранить роль в сессии.
     */
    fun switchRole(role: String, onSwitched: () -> Unit) {
        // The counter goes up before the coroutine starts, so a refresh already in flight sees a
        // mismatch even if its response comes first.
        roleSwitches++
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            runCatching { api.switchRole(role) }
                .onSuccess { resp ->
                    _state.update { s -> s.copy(me = s.me?.copy(role = resp.role), saving = false) }
                    // The callback runs before setRole, so this method has not yet stored the new
                    // role in the session when the callback runs.
                    onSwitched()
                    session.setRole(resp.role)
                }
                .onFailure { e ->
                    _state.update { it.copy(saving = false, info = e.userMessage()) }
                }
        }
    }

    /**
     * Сохранить имя/фамилию/email. Телефон меняется при [phone] != null;
     * тогда передаются и пароль [current], и текущий refresh-токен.
     */
    fun saveProfile(
        last: String,
        first: String,
        email: String,
        phone: String? = null,
        current: String? = null,
    ) {
        _state.update { it.copy(saving = true, profileError = null) }
        viewModelScope.launch {
            // The outer runCatching catches request errors. The inner one turns a body that cannot
            // be parsed into null, so a successful save is never reported as a failure.
            runCatching {
                // Смена телефона требует подтверждения паролем и текущего refresh-токена.
                val req = ProfileRequest(
                    first = first.trim().ifBlank { null },
                    last = last.trim().ifBlank { null },
                    email = email.trim(),
                    phone = phone,
                    passwordConfirm = if (phone != null) current else null,
                    refresh = if (phone != null) session.refresh() else null,
                )
                val response = api.editProfile(req)
                // Тело ответа необязательно: если его не разобрать, считаем его пустым.
                runCatching { response.body<ProfileSaved>() }.getOrNull()
            }
                .onSuccess {
                    // The message depends on the input: with phone == null it is the plain "saved"
                    // text; with a phone and a non-null released it says the empty account was
                    // closed; otherwise it says the other sessions were closed.
                    val msg =
                        if (phone == null) "Сохранено"
                        else if (it?.released != null)
                            "Номер для входа изменён. Ваша пустая учётка с этим номером закрыта."
                        else "Номер для входа изменён. Остальные сессии закрыты."
                    // profileSaved stays true until profileSavedShown runs, and refresh then
                    // reloads me from the server.
                    _state.update { s -> s.copy(saving = false, message = msg, profileSaved = true) }
                    refresh()
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(saving = false, profileError = e.userMessage(true))
                    }
                }
        }
    }

    /**
     * Clears the one-shot flag after the UI has reacted to the save.
     */
    fun profileSavedShown() = _state.update { it.copy(profileSaved = false) }

    /** Сменить пароль (текущий → новый); остальные сессии закрываются. */
    fun changePassword(current: String, next: String) {
        _state.update { it.copy(saving = true, passwordError = null) }
        viewModelScope.launch {
            // The current refresh token goes with the request and may be null if the session holds
            // none.
            runCatching { api.changePassword(ChangePasswordRequest(current, next, session.refresh())) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            saving = false,
                            message = "Пароль изменён. Остальные сессии закрыты.",
                            passwordChanged = true,
                        )
                    }
                    // Reloads the profile after the password change, the same way saveProfile
                    // does.
                    refresh()
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(saving = false, passwordError = e.userMessage(true))
                    }
                }
        }
    }

    /**
     * Clears the passwordChanged flag after the UI has consumed it.
     */
    fun passwordChangeShown() = _state.update { it.copy(passwordChanged = false) }

    /** Выйти: закрыть сессию на сервере и удалить локальные данные. */
    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // Push-токен снимаем до серверного выхода.
            dropPushToken(api)
            // The server logout happens only when a refresh token exists, and its failure is
            // ignored, so local cleanup still runs.
            session.refresh()?.let { runCatching { api.logout(it) } }
            // Неотправленные отметки и сессию стираем локально.
            marks.forgetAll()
            session.clear()
            onDone()
        }
    }

    /** «Удалить мой аккаунт»: загрузить предпросмотр и открыть экран подтверждения. */
    fun openDeletion() {
        // A preview failure goes into info rather than deletionError, because deletionView stays
        // null and the confirmation screen is not open.
        _state.update { it.copy(saving = true, deletionError = null) }
        viewModelScope.launch {
            runCatching { api.deletionPreview() }
                .onSuccess { _state.update { s -> s.copy(saving = false, deletionView = it) } }
                .onFailure { _state.update { s -> s.copy(saving = false, info = it.userMessage()) } }
        }
    }

    /**
     * Closes the confirmation screen and drops any error that belonged to it.
     */
    fun closeDeletion() = _state.update { it.copy(deletionView = null, deletionError = null) }

    /** Финальное подтверждение удаления паролем. */
    fun deleteAccount(password: String) {
        _state.update { it.copy(saving = true, deletionError = null) }
        viewModelScope.launch {
            runCatching { api.deleteAccount(AccountDeleteRequest(password)) }
                .onSuccess {
                    // Подписку на push снимаем сразу после удаления.
                    dropPushToken(api)
                    // When the response has no eraseAt, it is stored as an empty string.
                    _state.update { s ->
                        s.copy(saving = false, deletionView = null, eraseAt = it.eraseAt.orEmpty())
                    }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(saving = false, deletionError = e.userMessage(true))
                    }
                }
        }
    }

    /** После подтверждённого удаления: стереть локальное и вернуть на вход. */
    fun finishDeletion(onDone: () -> Unit) {
        // No server call is made here; the account was already deleted by deleteAccount.
        viewModelScope.launch {
            // Очередь отметок и сессия стираются без выгрузки.
            marks.forgetAll()
            session.clear()
            onDone()
        }
    }

    /**
     * Leaves deletionError, profileSaved and passwordChanged untouched; those have their own reset
     * methods.
     */
    fun clearMessage() = _state.update {
        it.copy(message = null, info = null, passwordError = null, profileError = null)
    }
}
