/*
 * Loads the notification feed into one StateFlow and handles removing and clearing items, viewing
 * an attached file and replying to a review. Each action changes state first, then launches a call
 * in viewModelScope whose result is written back through `_state.update` copies. Only the first
 * load from init marks unread items as read; their ids are then kept in `fresh`. Results for the
 * file viewer and the reply screen are dropped if the user has closed or switched them since the
 * request started.
 */
package ru.pelvovan.app.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.NotificationItem
import ru.pelvovan.app.data.remote.ReviewCard
import ru.pelvovan.app.data.remote.clearReadNotifications
import ru.pelvovan.app.data.remote.userMessage

/**
 * Лента уведомлений. При открытии непрочитанные помечаются прочитанными
 * на сервере, а их id запоминаются в `fresh`.
 */
class NotificationsFeedViewModel(
    private val api: ApiService,
) : ViewModel() {

    /**
     * Every change goes through `update` on this flow, so coroutines that finish in any order each
     * apply their own change to the latest state.
     */
    private val _state = MutableStateFlow(FeedState())
    val state: StateFlow<FeedState> = _state.asStateFlow()

    init {
        // Only this call passes markRead = true; the public refresh() passes false, so later
        // reloads never mark anything read or reset `fresh`.
        refresh(markRead = true)
    }

    /**
     * Перезагрузить ленту без показа ошибок и пометить непрочитанное
     * прочитанным.
     */
    suspend fun reload() {
        // On a failed fetch it returns silently and leaves the previous state, including any
        // error, as it was.
        val items = runCatching { api.notifications(200).items }
            .getOrNull() ?: return
        _state.update { it.copy(loading = false, items = items, error = null) }
        // Unread ids are taken from the list just fetched, before marking: if ids 1, 2 and 3 are
        // loaded and only 2 and 3 have no readAt, the set is {2, 3}.
        val unread = items.filter { it.readAt == null }.map { it.id }.toSet()
        if (unread.isEmpty()) return
        runCatching { api.markNotificationsRead() }.onSuccess {
            // Adds to `fresh` rather than replacing it, so with an existing {5} the result is {2,
            // 3, 5}.
            _state.update { it.copy(fresh = it.fresh + unread) }
            // Подтягиваем ленту заново, чтобы получить обновлённые read_at.
            reloadQuietly()
        }
    }

    /**
     * Загрузить ленту с сервера; при [markRead] непрочитанное помечается
     * прочитанным, а его id становятся «свежими».
     */
    private fun refresh(markRead: Boolean) {
        // Set at once, before the coroutine starts, so the loading indicator shows and any old
        // error is cleared right away.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.notifications(200).items }
                .onSuccess { items ->
                    _state.update { it.copy(loading = false, items = items) }
                    if (markRead) {
                        // If marking fails, `fresh` is unchanged, no second fetch is made, and
                        // items keep a null readAt.
                        if (items.any { it.readAt == null }) {
                            val ids = items.filter { it.readAt == null }.map { it.id }.toSet()
                            runCatching { api.markNotificationsRead() }.onSuccess {
                                // Replaces `fresh` entirely with the ids unread in this load.
                                _state.update { it.copy(fresh = ids) }
                                // Подтягиваем ленту заново, чтобы получить
                                // обновлённые read_at.
                                reloadQuietly()
                            }
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, error = e.userMessage()) }
                }
        }
    }

    /** Обновить ленту, не помечая прочитанным. */
    fun refresh() = refresh(false)

    /**
     * Swaps only the items; a failure is ignored, and the loading and error fields are left alone.
     */
    private suspend fun reloadQuietly() {
        runCatching { api.notifications(200).items }
            .onSuccess { items -> _state.update { it.copy(items = items) } }
    }

    fun remove(item: NotificationItem) {
        // Убираем из ленты сразу, не дожидаясь ответа сервера.
        _state.update { s -> s.copy(items = s.items.filterNot { it.id == item.id }) }
        viewModelScope.launch {
            runCatching { api.removeNotification(item.id.toString()) }
                .onFailure { e ->
                    // При ошибке показываем её и загружаем ленту заново.
                    _state.update { it.copy(error = e.userMessage()) }
                    refresh(false)
                }
        }
    }

    /**
     * Очистить ленту: всё при [all] или только прочитанное.
     */
    fun clear(all: Boolean) {
        viewModelScope.launch {
            runCatching {
                if (all) {
                    api.clearNotifications()
                    // This count is never shown, because the `all` branch of the notice is chosen
                    // before `removed` is read.
                    0
                } else {
                    api.clearReadNotifications().removed
                }
            }
                .onSuccess { removed ->
                    _state.update {
                        it.copy(
                            notice = when {
                                all -> "Лента очищена"
                                // The removed count and three word forms are passed to plural to
                                // build the notice text.
                                removed > 0 -> "Убрано: " + plural(removed,
                                    "сообщение", "сообщения", "сообщений",
                                )
                                else -> "Убирать было нечего"
                            },
                        )
                    }
                    // Reloads without marking read, so cleared items disappear and `fresh` stays
                    // as it is.
                    refresh(false)
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.userMessage()) }
                }
        }
    }

    fun openFile(id: String, title: String) {
        // This instance serves as the request token: `!==` compares references, so even an equal
        // ViewedFile from a later openFile call counts as a replacement.
        val requested = ViewedFile(id, title, true)
        _state.update { it.copy(viewing = requested) }
        viewModelScope.launch {
            // The second part of the fetched pair is stored in the `mime` field.
            runCatching { api.fileBytes(id) }
                .onSuccess { (bytes, servedName) ->
                    _state.update {
                        // If the viewer was closed or replaced before the bytes arrived, it is left as is.
                        if (it.viewing !== requested) it
                        else it.copy(viewing = requested.copy(
                            loading = false, bytes = bytes,
                            mime = servedName,
                        ))
                    }
                }
                .onFailure { e ->
                    _state.update { if (it.viewing !== requested) it else it.copy(viewing = null, error = e.userMessage()) }
                }
        }
    }

    fun closeFile() = _state.update { it.copy(viewing = null) }

    /**
     * Открыть ответ на отзыв. Карточку из ленты показываем сразу, свежую
     * подтягиваем с сервера.
     */
    fun openReview(reviewId: String) {
        // The card already in the feed is shown at once; it is null if no item matches, if the
        // matching item has no review, or if its id is blank, since sameReview rejects blank ids.
        val card = _state.value.items.firstOrNull {
            it.answerableReviewId.sameReview(reviewId)
        }?.review
        _state.update { it.copy(replying = ReviewReplyState(reviewId, card, loading = true)) }
        viewModelScope.launch {
            runCatching { api.review(reviewId) }
                .onSuccess { review ->
                    _state.update { s ->
                        val replying = s.replying
                        // Stale responses are detected by reviewId value here, so a response from
                        // an earlier request for the same review is still accepted.
                        if (replying == null || replying.reviewId != reviewId) s
                        else s.copy(
                            items = s.items.withReview(reviewId, review),
                            replying = replying.copy(card = review, loading = false, error = null),
                        )
                    }
                }
                .onFailure { e ->
                    val message = e.userMessage()
                    _state.update { s ->
                        val replying = s.replying
                        if (replying == null || replying.reviewId != reviewId) s
                        else s.copy(replying = replying.copy(
                            loading = false,
                            // Если карточка уже есть, ошибку не показываем.
                            error = if (replying.card == null)
                                "Отзыв не загрузился: $message" else null,
                        ))
                    }
                }
        }
    }

    fun sendReply(text: String) {
        // Does nothing if the reply screen is closed; blank text or a send already in progress are
        // ignored too, which prevents double submission.
        val replying = _state.value.replying ?: return
        val body = text.trim()
        if (body.isEmpty() || replying.sending) return
        _state.update { it.copy(replying = replying.copy(sending = true, error = null)) }
        viewModelScope.launch {
            // Uses the snapshot taken before sending, not the state at the moment the response
            // arrives.
            runCatching { api.replyToReview(replying.reviewId, body) }
                .onSuccess { answered ->
                    // Если сервер не вернул карточку, собираем её локально.
                    val review = answered.review
                        ?: (replying.card ?: ReviewCard(replying.reviewId)).copy(
                            state = if (replying.card?.state == "escalated") "escalated" else "answered",
                            replied = true,
                            reply = body,
                        )
                    // Success closes the reply screen and shows a notice.
                    _state.update {
                        it.copy(
                            items = it.items.withReview(replying.reviewId, review),
                            replying = null,
                            notice = "Ответ отправлен — родитель получит уведомление",
                        )
                    }
                }
                .onFailure { e ->
                    val message = e.userMessage()
                    _state.update {
                        // Applies to whatever reply screen is open now; clearing `sending` allows
                        // a retry or closing the screen.
                        it.copy(replying = it.replying?.copy(sending = false, error = message))
                    }
                }
        }
    }

    /** Закрыть экран ответа. Во время отправки не закрываем. */
    fun closeReview() = _state.update {
        // The reply screen cannot be closed while `sending` is true; it closes once the send
        // succeeds, or can be closed after a failure.
        if (it.replying?.sending == true) it else it.copy(replying = null)
    }

    /**
     * Clears only the notice; `error` stays set.
     */
    fun clearMessage() = _state.update { it.copy(notice = null) }
}

/** Тот же ли это отзыв: id совпадает и не пустой. */
private fun String?.sameReview(reviewId: String): Boolean = !this.isNullOrBlank() && this == reviewId

/** Лента, где у уведомлений об отзыве [reviewId] карточка заменена на [review]. */
private fun List<NotificationItem>.withReview(reviewId: String, review: ReviewCard): List<NotificationItem> =
    map { if (it.answerableReviewId.sameReview(reviewId)) it.copy(review = review) else it }
