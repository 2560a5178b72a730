/*
 * Keeps the admin sauna screen in one StateFlow and drives it from server calls. load fetches the
 * calendar for the visible month's grid and the request list, and decide, purge, cancelSeries and
 * book reload after they succeed. Search fetches all bookings on demand and caches them in all,
 * which every successful load clears. Forms are opened blank or copied from a booking, changed
 * through editForm, then checked and sent by book. A busy-slot failure becomes a busyAsk prompt
 * that can be answered by calling book again with skipBusy.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SaunaBookRequest
import ru.pelvovan.app.data.remote.SaunaBooking
import ru.pelvovan.app.data.remote.SaunaDecisionRequest
import ru.pelvovan.app.data.remote.SaunaRepeat
import ru.pelvovan.app.data.remote.saunaBook
import ru.pelvovan.app.data.remote.saunaBusyAsk
import ru.pelvovan.app.data.remote.saunaCalendar
import ru.pelvovan.app.data.remote.saunaCancelSeries
import ru.pelvovan.app.data.remote.saunaDecide
import ru.pelvovan.app.data.remote.saunaPurge
import ru.pelvovan.app.data.remote.saunaRequests
import ru.pelvovan.app.data.remote.saunaRequestsAll
import ru.pelvovan.app.data.remote.userMessage

/** «Сауна»: календарь, заявки и брони. */
class SaunaViewModel(private val api: ApiService) : ViewModel() {

    /**
     * All changes go through update, so changes made from coroutines and from UI calls are applied
     * one after another without losing fields.
     */
    private val _state = MutableStateFlow(SaunaState())
    val state: StateFlow<SaunaState> = _state.asStateFlow()

    /**
     * The first load starts as soon as the model is created, so the calendar request begins before
     * anything is shown.
     */
    init { load() }

    /** Обновляет календарь текущего месяца и список заявок. */
    fun load() {
        // The month is captured before launching so a late response can be dropped if the user has
        // moved to another month by then.
        val month = _state.value.month
        val grid = monthGrid(month)
        // The requested range runs from the first to the last entry of the grid built for the
        // month, not just the month's own days.
        val from  = grid.first()
        val to    = grid.last()
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Both calls run in sequence inside one runCatching. A failure in either sets error
            // and clears loading but keeps the previous calendar.
            runCatching {
                val calendar = api.saunaCalendar(from, to)
                val requests = api.saunaRequests()
                calendar to requests
            }.onSuccess { (calendar, requests) ->
                _state.update { s ->
                    if (s.month != month) s
                    else s.copy(
                        loading = false, calendar = calendar,
                        requests = requests.items, waiting = requests.new,
                        prepayOn = requests.prepay,
                    )
                }
                // Кэш всех броней сбрасывается; при активном поиске он грузится заново.
                _state.update { it.copy(all = null) }
                // The cache was just cleared, so an active query needs it refetched. saunaQuery
                // returning null means there is nothing to search for.
                if (saunaQuery(_state.value.find) != null) loadAll()
            }.onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    /** Поиск по заявкам; при первом запросе подгружает все брони. */
    fun find(text: String) {
        _state.update { it.copy(find = text) }
        val s = _state.value
        // Fetches only once: not when the cache is already filled, and not while a fetch is
        // running.
        if (saunaQuery(text) != null && s.all == null && !s.finding) loadAll()
    }

    /**
     * finding blocks repeat fetches while this one runs. Both outcomes clear it, and on failure
     * all stays null, so the next find tries again.
     */
    private fun loadAll() {
        _state.update { it.copy(finding = true) }
        viewModelScope.launch {
            runCatching { api.saunaRequestsAll() }
                .onSuccess { r -> _state.update { it.copy(all = r.items, finding = false) } }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage(), finding = false) } }
        }
    }

    /** Открывает форму, заполненную по образцу брони. */
    fun repeat(b: SaunaBooking) {
        // Only active rooms are offered. With no calendar loaded yet the list is empty.
        val rooms = _state.value.calendar?.rooms.orEmpty().filter { it.active }
        // Прошедший день заменяется сегодняшним.
        val day = _state.value.day.takeIf { it >= today() } ?: today()
        // Uses the booking's room if it is still active, otherwise the first active room,
        // otherwise an empty id.
        val room = rooms.find { it.id == b.roomId }?.id ?: rooms.firstOrNull()?.id ?: ""
        // Values are taken from the booking but kept in range: 20 hours becomes 12 and 0 becomes
        // 1. adults falls back to people when it is missing.
        _state.update { it.copy(form = SaunaForm(
            roomId = room,
            day = day,
            timeFrom = b.timeFrom.ifBlank { "18:00" },
            hours = b.hours.coerceIn(1, 12),
            adults = (b.adults ?: b.people).toString(),
            kids = (b.kids ?: 0).toString(),
            name = b.name,
            phone = phoneDigits(b.phone ?: ""),
            email = b.email ?: "",
            // Комментарий переносится только у броней, внесённых персоналом.
            comment = if (b.source == "staff") b.comment ?: "" else "",
            again = true,
        )) }
    }

    fun selectDay(day: String) {
        // The month is the first seven characters of the day string.
        val m = day.take(7)
        // The comparison has to happen before the update, because afterwards the month would
        // always match.
        val moved = m != _state.value.month
        _state.update { it.copy(month = m, day = day) }
        if (moved) load()
    }

    /** Листает месяц; по умолчанию выбранный день переезжает на первое число. */
    fun shift(delta: Int) {
        val m = shiftMonth(_state.value.month, delta)
        // Moving into the current month selects today. Any other month selects its first day.
        _state.update { it.copy(month = m, day = if (m == today().take(7)) today() else "$m-01") }
        load()
    }

    fun clearMessage() { _state.update { it.copy(error = null, message = null) } }

    fun showContact(b: SaunaBooking) {
        // Does nothing for bookings without a prepayment message.
        val msg = b.prepayMessage ?: return
        _state.update { it.copy(contact = SaunaContact(b, msg, null)) }
    }
    fun closeContact() = _state.update { it.copy(contact = null) }

    /** Показывает сообщение. */
    fun say(text: String) = _state.update { it.copy(message = text) }

    /** Снимает бронь с причиной; пустая причина заменяется стандартной. */
    fun cancel(booking: SaunaBooking, reason: String? = null) {
        // A null, blank or whitespace-only reason becomes the default text.
        val r = reason?.trim()?.takeIf { it.isNotBlank() } ?: "Снята в приложении"
        decide(booking, "declined", r)
    }

    /** Меняет статус брони и сообщает итог. */
    fun decide(
        booking: SaunaBooking, status: String, note: String?,
        amount: Double? = null, noPrepay: Boolean = false, guest: String? = null,
    ) {
        // No loading or saving flag is set, so the UI gets no busy state while the request runs.
        viewModelScope.launch {
            runCatching {
                // A blank note or guest is sent as null, and noPrepay is sent as true or left out.
                api.saunaDecide(booking.id, SaunaDecisionRequest(
                    status,
                    note?.trim()?.takeIf { it.isNotBlank() },
                    amount,
                    if (noPrepay) true else null,
                    guest?.trim()?.takeIf { it.isNotBlank() },
                ))
            }.onSuccess { r ->
                val contact = r.message
                // Only a prepay decision that comes back with a message but no sent mail opens the
                // contact dialog. The mail status is passed along so the dialog can explain it.
                if (status == "prepay" && contact != null && r.mailed != "sent") {
                    // Письмо гостю не ушло — показываем текст для связи с ним.
                    _state.update { it.copy(contact = SaunaContact(booking, contact, r.mailed)) }
                    load()
                } else {
                    // wasNew picks the wording for a declined booking: a request that was still
                    // waiting is "rejected", while a confirmed booking is "removed".
                    val wasNew = booking.status == "new" || booking.status == "prepay"
                    // Any status other than these three is reported as the request going back to
                    // waiting.
                    val base = when (status) {
                        "confirmed" -> if (booking.status == "prepay") "Предоплата получена — бронь подтверждена" else "Заявка подтверждена — время в календаре занято"
                        "declined"  -> if (wasNew) "Заявка отклонена" else "Бронь снята"
                        "prepay"    -> "Время за гостем, ждём предоплату"
                        else        -> "Заявка снова ждёт звонка"
                    }
                    // A null or unrecognised mail status adds no suffix.
                    val suffix = when (r.mailed) {
                        "sent"     -> ", гостю ушло письмо"
                        "no_email" -> ", почты у гостя нет — сообщите по телефону"
                        "off"      -> ", почта бассейна не настроена — сообщите гостю по телефону"
                        "failed"   -> ", письмо не ушло — сообщите гостю по телефону"
                        else       -> ""
                    }
                    _state.update { it.copy(message = base + suffix) }
                    load()
                }
            }.onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** Окончательно удаляет брони на сервере. */
    fun purge() {
        viewModelScope.launch {
            // The deleted count picks the message, and the screen is reloaded even when nothing
            // was deleted.
            runCatching { api.saunaPurge() }
                .onSuccess { r -> _state.update { it.copy(message = if (r.deleted > 0) "Удалено навсегда: ${r.deleted}" else "Удалять нечего") }; load() }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** Отменяет будущие посещения регулярной брони. */
    fun cancelSeries(seriesId: String) {
        viewModelScope.launch {
            // The canceled count picks the message: zero means the series had no future visits
            // left.
            runCatching { api.saunaCancelSeries(seriesId) }
                .onSuccess { r -> _state.update { it.copy(message = if (r.canceled > 0) "Регулярная бронь отменена: посещений ${r.canceled}" else "Будущих посещений уже не было") }; load() }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** Открывает пустую форму брони. */
    fun openForm() {
        val rooms = _state.value.calendar?.rooms.orEmpty().filter { it.active }
        // Прошедший день заменяется сегодняшним.
        val day = _state.value.day.takeIf { it >= today() } ?: today()
        _state.update { it.copy(form = SaunaForm(roomId = rooms.firstOrNull()?.id ?: "", day = day)) }
    }

    /**
     * Also drops any pending busy prompt that belonged to the form.
     */
    fun closeForm() = _state.update { it.copy(form = null, busyAsk = null) }

    /**
     * Does nothing when no form is open.
     */
    fun editForm(change: (SaunaForm) -> SaunaForm) =
        _state.update { it.copy(form = it.form?.let(change)) }

    /** Проверяет форму и отправляет бронь. */
    fun book(skipBusy: Boolean = false) {
        // With no open form there is nothing to send.
        val form = _state.value.form ?: return
        val digits = phoneDigits(form.phone)
        // Checks run in order. The first one that fails sets error and no request is sent.
        when {
            form.name.trim().length < 2 ->
                _state.update { it.copy(error = "Впишите, на кого бронь или что занимает время") }
            // An empty phone is allowed. Otherwise exactly ten digits are required.
            digits.isNotEmpty() && digits.length != 10 ->
                _state.update { it.copy(error = "Телефон — десять цифр после +7") }
            // One- or two-digit hours are accepted, for example 9:00, and padded below to 09:00.
            !Regex("""^\d{1,2}:\d{2}$""").matches(form.timeFrom.trim()) ->
                _state.update { it.copy(error = "Время — в виде 18:00") }
            else -> {
                val request = SaunaBookRequest(
                    roomId = form.roomId,
                    day = form.day,
                    // Время дополняется нулём до вида 09:00.
                    timeFrom = form.timeFrom.trim().padStart(5, '0'),
                    hours = form.hours,
                    adults = form.adults.toIntOrNull() ?: 0,
                    kids = form.kids.toIntOrNull() ?: 0,
                    name = form.name.trim(),
                    phone = digits.takeIf { it.length == 10 }?.let { phoneForServer(it) },
                    email = form.email.trim().ifBlank { null },
                    comment = form.comment.trim().ifBlank { null },
                    repeat = form.every.ifEmpty { null }?.let {
                        // An empty every means no repeat. Weekdays are sorted and sent only for
                        // weekly or two-weekly repeats, and only if at least one is picked.
                        SaunaRepeat(it, form.until, form.weekdays.sorted().takeIf { d -> d.isNotEmpty() && (it == "week" || it == "2weeks") })
                    },
                    skipBusy = if (skipBusy) true else null,
                )
                // Clears any earlier busy prompt so it can't outlive this attempt.
                _state.update { it.copy(saving = true, busyAsk = null) }
                viewModelScope.launch {
                    runCatching { api.saunaBook(request) }
                        .onSuccess { r ->
                            val text = if (r.seriesId != null)
                                "Регулярная бронь: посещений ${r.created}" +
                                    (r.seriesText?.let { ", $it" } ?: "") +
                                    (if (r.skipped.isEmpty()) "" else ". Пропущены занятые: ${r.skipped.joinToString(", ") { formatDate(it) }}")
                            else "Время занято"
                            // Moves the view to the booked day and its month before reloading, so
                            // the new booking is visible.
                            _state.update { it.copy(form = null, saving = false, message = text, month = form.day.take(7), day = form.day) }
                            load()
                        }
                        .onFailure { e ->
                            val ask = if (skipBusy) null else e.saunaBusyAsk()
                            if (ask != null) _state.update { it.copy(saving = false, busyAsk = ask) }
                            else _state.update { it.copy(saving = false, error = e.userMessage()) }
                        }
                }
            }
        }
    }

    /**
     * Closes only the prompt. The form stays open for changes.
     */
    fun dismissBusy() = _state.update { it.copy(busyAsk = null) }
}
