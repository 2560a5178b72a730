/*
 * Handles phone-and-password sign-in and a password recovery dialog, exposing each as its own
 * StateFlow. Sign-in copies the form, calls api.login, saves the response to SessionStore, syncs
 * the push token and reports passwordIsDefault through a callback. Recovery first sends phone and
 * email; an "email_mismatch" reply moves the dialog to a verify step that also sends passport and
 * child birth date. Each recovery request captures the forgotOpened counter, and opening or
 * closing the dialog bumps it, so replies that arrive late are dropped. On creation any stored
 * server choice other than DEFAULT is switched back.
 */
package ru.pelvovan.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.LoginRequest
import ru.pelvovan.app.data.remote.ServerChoice
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.syncPushToken
import ru.pelvovan.app.ui.settings.emailLooksValid

/**
 * Вход по телефону и паролю и окно «забыли пароль».
 */
class AuthViewModel(
    private val api: ApiService,
    private val session: SessionStore,
) : ViewModel() {
    /**
     * Sign-in form state: phone, password, loading flag, error text and the server in use.
     */
    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    // Номер текущего открытия окна «забыли пароль». Ответ сервера, пришедший
    // после закрытия или повторного открытия окна, не применяется.
    private var forgotOpened = 0

    // Адрес сервера один: если сохранён другой выбор, переключаем обратно
    // на основной.
    init {
        // State is set to DEFAULT whether or not a switch was needed, so the screen always shows
        // the single server.
        viewModelScope.launch {
            val choice = ServerChoice.byKey(session.server())
            if (choice != ServerChoice.DEFAULT) session.switchServer(ServerChoice.DEFAULT)
            _state.update { it.copy(server = ServerChoice.DEFAULT) }
        }
    }

    /**
     * Recovery dialog state, kept apart from the sign-in form and reset to a fresh ForgotUi on
     * close.
     */
    private val _forgot = MutableStateFlow(ForgotUi())
    val forgot: StateFlow<ForgotUi> = _forgot.asStateFlow()

    fun onPhone(value: String) {
        _state.update { it.copy(phone = value, error = null) }
    }

    fun onPassword(value: String) {
        _state.update { it.copy(password = value, error = null) }
    }

    fun openForgot() {
        // Bumping the counter makes any request still in flight from an earlier opening ignore its
        // reply.
        forgotOpened++
        // Телефон, набранный на экране входа, переносим.
        _forgot.value = ForgotUi(phone = _state.value.phone)
    }

    fun closeForgot() {
        forgotOpened++
        _forgot.value = ForgotUi()
    }

    fun onForgotPhone(value: String) {
        _forgot.update { it.copy(phone = value, found = null, error = null) }
    }

    fun onForgotEmail(value: String) {
        _forgot.update { it.copy(email = value, emailInvalid = false, found = null, error = null) }
    }

    fun onForgotPassport(value: String) {
        // Keeps digits only and at most 10, so "12 34-567890 1" becomes "1234567890".
        _forgot.update { it.copy(passport = value.filter { ch -> ch.isDigit() }.take(10), found = null, error = null) }
    }

    fun onForgotBirth(value: String) {
        _forgot.update {
            // Keeps up to 8 digits, so "01.02.2015" is stored as "01022015"; birthForServer
            // converts it when sending.
            it.copy(birth = value.filter { ch -> ch.isDigit() }.take(8), birthMissing = false, found = null, error = null)
        }
    }

    /** Перейти к шагу сверки паспорта и даты рождения. */
    fun forgotVerify() {
        // Switches to the verify step and clears the mismatch hint and any previous result or
        // error.
        _forgot.update { it.copy(verify = true, retryMessage = null, found = null, error = null) }
    }

    fun forgotBack() {
        _forgot.update {
            it.copy(
                verify = false,
                emailInvalid = false,
                birthMissing = false,
                retryMessage = null,
                found = null,
                error = null,
            )
        }
    }

    fun sendForgot() {
        // Snapshot read once; the coroutine below uses its verify flag to judge the reply, even if
        // the user edits fields meanwhile.
        val now = _forgot.value
        // Пустая или некорректная почта — отмечаем поле и ничего не отправляем.
        if (now.email.isBlank() || !emailLooksValid(now.email)) {
            _forgot.update { it.copy(emailInvalid = true) }
            return
        }
        // A null from birthForServer on the verify step marks the birth field and stops before any
        // request.
        val birth = if (now.verify) birthForServer(now.birth) else null
        if (now.verify && birth == null) {
            _forgot.update { it.copy(birthMissing = true) }
            return
        }
        // На шаге сверки к запросу добавляются паспорт и дата рождения.
        val request = if (now.verify) {
            ForgotPasswordRequest(
                phone = phoneForServer(now.phone),
                email = now.email.trim(),
                passport = now.passport,
                childBirthDate = birth,
            )
        } else {
            ForgotPasswordRequest(
                phone = phoneForServer(now.phone),
                email = now.email.trim(),
            )
        }
        // Token of the dialog opening that sends this request, compared when the reply arrives.
        val opened = forgotOpened
        _forgot.update { it.copy(sending = true, found = null, error = null) }
        viewModelScope.launch {
            runCatching { api.forgotPassword(request) }
                .onSuccess { r ->
                    if (opened != forgotOpened) return@onSuccess
                    // Почта не совпала — переводим на шаг сверки с сообщением сервера.
                    if (!now.verify && r.state == "email_mismatch") {
                        // Only the first step reacts to a mismatch; on the verify step the same
                        // state is stored in found like any other reply.
                        _forgot.update {
                            it.copy(
                                verify = true,
                                sending = false,
                                retryMessage = r.message,
                            )
                        }
                    } else {
                        _forgot.update { it.copy(sending = false, found = r) }
                    }
                }
                .onFailure { e ->
                    val raw = e.userMessage(true)
                    // На 404, а также на 400 с нерусским текстом показываем своё пояснение.
                    val code = (e as? ResponseException)?.response?.status?.value
                    // A 404, or a 400 whose text has no Cyrillic letter (for example "Bad
                    // Request"), shows the fixed hint below; a 400 with Russian text is shown as
                    // is.
                    val stale = code == 404 || (code == 400 && !Regex("[а-яА-ЯёЁ]").containsMatchIn(raw))
                    val message = if (stale) {
                        "Восстановление пароля по почте пока не работает. Позвоните в " +
                            "бассейн — администратор поставит временный пароль, и вы " +
                            "смените его при входе."
                    } else {
                        raw
                    }
                    // Checked after the message is built, so a stale failure leaves the dialog
                    // untouched.
                    if (opened != forgotOpened) return@onFailure
                    _forgot.update { it.copy(sending = false, error = message) }
                }
        }
    }

    /**
     * Uses a copy of the form taken before loading is set, so later typing does not change the
     * request.
     */
    fun login(onDone: (Boolean) -> Unit) {
        val current = _state.value
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                api.login(
                    LoginRequest(phoneForServer(current.phone), current.password),
                )
            }.onSuccess { resp ->
                session.save(resp)
                // Runs only after the session is saved, with the role from the login response.
                syncPushToken(api, resp.role)
                // Clears only the password on success; the phone stays in the form.
                _state.update { it.copy(loading = false, password = "") }
                onDone(resp.passwordIsDefault)
            }.onFailure { e ->
                _state.update {
                    // On failure loading is reset and onDone is never called.
                    it.copy(loading = false, error = e.userMessage(true))
                }
            }
        }
    }
}
