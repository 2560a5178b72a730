/*
 * Keeps the group chat screen's state in one StateFlow and changes it from API calls launched in
 * viewModelScope. loadGroups fills the group list. open stores the chosen id, clears the old feed
 * and calls reloadFeed, and close clears the open group and reloads the list. send and sendToAll
 * share the sending flag, so a call made while it is true does nothing. Their results go to
 * sendOk, sentToAllCount and sendError, which the UI resets with sentSeen, sentToAllSeen and
 * clearError.
 */
package ru.pelvovan.app.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.groupChatFeed
import ru.pelvovan.app.data.remote.groupChats
import ru.pelvovan.app.data.remote.removeGroupChatMessage
import ru.pelvovan.app.data.remote.sendGroupChat
import ru.pelvovan.app.data.remote.userMessage

/**
 * Групповой канал с группами. [mine] передаётся в запрос списка групп.
 *
 * Мутации состояния идут через StateFlow.update.
 */
class GroupChatViewModel(
    private val api: ApiService,
    private val mine: Boolean = false,
) : ViewModel() {

    /**
     * All changes go through update, which re-reads the current value, so coroutines that finish
     * at the same time do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(GroupChatState())
    val state: StateFlow<GroupChatState> = _state.asStateFlow()

    /** Загрузить список групп. */
    fun loadGroups() {
        viewModelScope.launch {
            runCatching { api.groupChats(mine) }
                .onSuccess { list ->
                    _state.update {
                        it.copy(
                            groups = list.items,
                            listLoaded = true,
                            listError = null,
                        )
                    }
                }
                .onFailure { e ->
                    val msg = e.userMessage().ifBlank { "Чаты групп не загрузились" }
                    // listLoaded becomes true even on failure, so the UI can leave its loading
                    // state, and groups from an earlier load stay in place.
                    _state.update { it.copy(listLoaded = true, listError = msg) }
                }
        }
    }

    /** Открыть группу и загрузить её ленту. */
    fun open(groupId: String) {
        // The previous group's items and header are cleared first, so they never show under the
        // new id while the feed loads.
        _state.update { it.copy(openId = groupId, openLoading = true, feedError = null, openItems = emptyList(), openGroup = null) }
        // Must come after the update above, because reloadFeed reads openId from the state.
        reloadFeed()
    }

    /** Закрыть открытую группу и перезагрузить список. */
    fun close() {
        _state.update { it.copy(openId = null, openGroup = null, openItems = emptyList()) }
        loadGroups()
    }

    /** Обновить ленту текущей открытой группы. [background] передаётся в запрос ленты. */
    fun reloadFeed(background: Boolean = false) {
        // With no open group there is nothing to load.
        val id = _state.value.openId ?: return
        viewModelScope.launch {
            runCatching { api.groupChatFeed(id, background) }
                .onSuccess { feed ->
                    if (_state.value.openId == id) {
                        _state.update {
                            it.copy(
                                openGroup = feed.group,
                                openItems = feed.items,
                                openLoading = false,
                                feedError = null,
                            )
                        }
                    }
                }
                .onFailure { e ->
                    val msg = e.userMessage()
                    if (_state.value.openId == id) {
                        // A blank message gives a null feedError, so no error is shown.
                        _state.update { it.copy(openLoading = false, feedError = if (msg.isBlank()) null else msg) }
                    }
                }
        }
    }

    /** Отправить сообщение в открытую группу; по успеху поднимает [GroupChatState.sendOk] и освежает ленту. */
    fun send(text: String) {
        val id = _state.value.openId ?: return
        val body = text.trim()
        // Input that trims to empty, such as "  ", is ignored.
        if (body.isEmpty() || _state.value.sending) return
        _state.update { it.copy(sending = true, sendError = null) }
        viewModelScope.launch {
            runCatching { api.sendGroupChat(id, body) }
                .onSuccess {
                    _state.update { it.copy(sending = false, sendOk = true) }
                    // Reloads whatever group is open now, which may differ from id if the user
                    // switched groups during the send.
                    reloadFeed()
                }
                .onFailure { e -> _state.update { it.copy(sending = false, sendError = e.userMessage()) } }
        }
    }

    /** Сбросить разовый флаг [GroupChatState.sendOk]. */
    fun sentSeen() {
        _state.update { it.copy(sendOk = false) }
    }

    /**
     * Разослать [text] во ВСЕ группы разом — последовательно. Итог — число успешных отправок в
     * [GroupChatState.sentToAllCount] и первая ошибка в [GroupChatState.sendError].
     */
    fun sendToAll(text: String) {
        val body = text.trim()
        val all = _state.value.groups
        // Needs a loaded, non-empty group list.
        if (body.isEmpty() || all.isEmpty() || _state.value.sending) return
        _state.update { it.copy(sending = true, sendError = null, sentToAllCount = null) }
        viewModelScope.launch {
            var ok = 0
            var firstError: String? = null
            // Sends run one after another, and a failure does not stop the loop. With three groups
            // where only the second fails, sentToAllCount is 2 and sendError holds the second
            // group's message.
            for (g in all) {
                runCatching { api.sendGroupChat(g.groupId, body) }
                    .onSuccess { ok++ }
                    .onFailure { if (firstError == null) firstError = it.userMessage() }
            }
            _state.update {
                it.copy(
                    sentToAllCount = ok,
                    sending = false,
                    sendError = firstError,
                )
            }
            // Reloads the list after sending to all groups.
            loadGroups()
        }
    }

    /** Сбросить результат [sendToAll]. */
    fun sentToAllSeen() {
        _state.update { it.copy(sentToAllCount = null) }
    }

    /** Удалить сообщение из открытой группы и освежить ленту. */
    fun remove(messageId: String) {
        val id = _state.value.openId ?: return
        viewModelScope.launch {
            // A failed delete is reported through sendError, the same field that send uses.
            runCatching { api.removeGroupChatMessage(id, messageId) }
                .onSuccess { reloadFeed() }
                .onFailure { e -> _state.update { it.copy(sendError = e.userMessage()) } }
        }
    }

    /** Сбросить ошибку отправки. */
    fun clearError() {
        _state.update { it.copy(sendError = null) }
    }
}
