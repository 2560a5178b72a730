/*
 * Keeps one LaneBookingsState in a StateFlow, and every action changes it through atomic copy
 * updates. A booking list is loaded on demand. New or edited bookings go through a LaneForm, which
 * loadOptions reconciles with the constructor options, and save validates it, sends it, then
 * reloads the list and opens the saved booking's card. The card flow runs openCard, then
 * refreshCard, then showRoster, and mark and cancel re-fetch through the same path. Async
 * responses check that cardId or rosterDay still match before writing, so answers for a card or
 * day the user has left are dropped.
 */
package ru.pelvovan.app.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.weekdayOf
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.LaneBooking
import ru.pelvovan.app.data.remote.LaneBookingBody
import ru.pelvovan.app.data.remote.LaneSlot
import ru.pelvovan.app.data.remote.SaveLaneResult
import ru.pelvovan.app.data.remote.cancelLaneBooking
import ru.pelvovan.app.data.remote.laneBooking
import ru.pelvovan.app.data.remote.laneBookingDay
import ru.pelvovan.app.data.remote.laneBookings
import ru.pelvovan.app.data.remote.laneOptions
import ru.pelvovan.app.data.remote.markLaneKid
import ru.pelvovan.app.data.remote.upsertLaneBooking
import ru.pelvovan.app.data.remote.userMessage

// Дорожки: список бронирований, конструктор и карточка.
class LaneBookingsViewModel(private val api: ApiService) : ViewModel() {

    /**
     * The only writer of the screen state; every method changes it with update so that concurrent
     * coroutine results do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(LaneBookingsState())
    val state: StateFlow<LaneBookingsState> = _state.asStateFlow()

    /** Список бронирований. */
    fun loadList() {
        // The loading flag is set and the old error cleared before the request starts; on failure
        // the flag is reset and a blank userMessage falls back to a fixed text.
        _state.update { it.copy(loadingList = true, listError = null) }
        viewModelScope.launch {
            runCatching { api.laneBookings() }
                .onSuccess { r -> _state.update { it.copy(list = r.items, loadingList = false) } }
                .onFailure { e -> _state.update {
                    it.copy(loadingList = false, listError = e.userMessage().ifBlank { "Нет ответа" })
                } }
        }
    }

    /** Спросить, создавать ли новую бронь; [day] — предложенный день. */
    fun ask(day: String? = null) {
        // Only opens the prompt and remembers the suggested day; nothing is loaded until
        // confirmAsk.
        _state.update { it.copy(askForDay = true, askDay = day) }
    }

    fun dismissAsk() {
        _state.update { it.copy(askForDay = false) }
    }

    fun confirmAsk() {
        // The suggested day is read before the prompt is closed and then handed to startNew.
        val day = _state.value.askDay
        dismissAsk()
        startNew(day)
    }

    fun startNew(day: String? = null) {
        // Days are compared as strings; a null day or one earlier than today() becomes today, so a
        // new form never starts in the past.
        val from = if (day != null && day >= today()) day else today()
        _state.update {
            // A fresh form also resets formError and saving, so a failed earlier save leaves no
            // trace.
            it.copy(form = LaneForm(from = from), formError = null, saving = false)
        }
        // Options load after the form is set, because their handler reconciles the current form;
        // with no form it only stores them.
        loadOptions()
    }

    fun startEdit(b: LaneBooking) {
        // Правим с ближайшего предстоящего дня; слот берём по его дню недели.
        val anchor = if (b.nextDate != null && b.dateFrom < today()) b.nextDate else b.dateFrom
        val dow = weekdayOf(anchor)
        // If no slot falls on the anchor's weekday the first slot is used, and with no slots the
        // one-off times stay empty.
        val slot = b.slots.firstOrNull { it.weekday == dow } ?: b.slots.firstOrNull()
        _state.update {
            // A period booking keeps its end date and all slots; a one-off keeps only the chosen
            // slot's times. The lane count is raised to at least 1, and hasDiscipline is true only
            // for a non-blank discipline.
            it.copy(form = LaneForm(
                editId = b.id, title = b.title, discipline = b.discipline.orEmpty(),
                hasDiscipline = !b.discipline.isNullOrBlank(), count = b.lanesCount.coerceAtLeast(1),
                period = b.period, from = anchor,
                until = if (b.period) b.dateTo else "",
                onceStart = if (!b.period) slot?.start.orEmpty() else "",
                onceEnd = if (!b.period) slot?.end.orEmpty() else "",
                slots = if (b.period) b.slots else emptyList(),
                coachId = b.coachId.orEmpty(),
                groupIds = b.groups.map { g -> g.id }.toSet(),
                kidIds = b.athletes.map { k -> k.id }.toSet(),
                guests = b.guests.orEmpty(),
                guestsCount = b.guestsCount?.toString().orEmpty(),
            ), formError = null, saving = false)
        }
        // As in startNew, options are fetched after the form exists so hidden groups and athletes
        // get split out.
        loadOptions()
    }

    /** Грузит варианты конструктора и раскладывает выбор формы на видимые и скрытые
     *  группы и спортсменов. */
    private fun loadOptions() {
        // Only the error is cleared; previously loaded options stay until the new answer arrives.
        _state.update { it.copy(optionsError = null) }
        viewModelScope.launch {
            runCatching { api.laneOptions() }
                .onSuccess { o ->
                    val groupIds = o.groups.map { it.id }.toSet()
                    // An athlete counts as visible if they belong to any offered group.
                    val memberIds = o.groups.flatMap { g -> g.members.map { it.id } }.toSet()
                    // If the form was closed while loading, only the options are stored.
                    _state.update { s ->
                        val f = s.form ?: return@update s.copy(options = o)
                        // Число дорожек — от 1 до доступного максимума.
                        val count = f.count.coerceIn(1, o.lanes.coerceAtLeast(1))
                        // Кого нет среди вариантов, уходит в скрытые.
                        val hiddenGroups = f.groupIds.filterNot { it in groupIds }
                        // For example, form groups {A, X} with offered groups A and B give kept
                        // {A} and hidden [X]. Athletes are split the same way against memberIds.
                        val keptGroupIds = f.groupIds.filter { it in groupIds }.toSet()
                        val hiddenKids = f.kidIds.filterNot { it in memberIds }
                        val kidIds = f.kidIds.filter { it in memberIds }.toSet()
                        // Группы, где есть хотя бы один выбранный спортсмен.
                        val mainGroups = o.groups
                            .filter { g -> g.members.any { it.id in f.kidIds } }
                            .map { it.id }.toSet()
                        // The count is clamped to the offered lanes: a count of 5 with 3 lanes
                        // becomes 3, and 0 offered lanes cap it at 1. mainGroups marks every
                        // offered group holding a selected athlete, even if the group itself is
                        // not selected.
                        s.copy(options = o,
                            form = f.copy(count = count, groupIds = keptGroupIds, kidIds = kidIds,
                                hiddenGroups = hiddenGroups, hiddenKids = hiddenKids, mainGroups = mainGroups))
                    }
                }
                .onFailure { e -> _state.update {
                    // The form is left as it is; while options stay null, save returns without
                    // showing anything.
                    it.copy(optionsError = e.userMessage().ifBlank { "Нет ответа" })
                } }
        }
    }

    /**
     * Does nothing when no form is open; any edit clears the form error.
     */
    fun editForm(change: (LaneForm) -> LaneForm) {
        _state.update { s -> s.form?.let { s.copy(form = change(it), formError = null) } ?: s }
    }

    fun closeForm() { _state.update { it.copy(form = null, formError = null, saving = false) } }

    /** Проверяет форму и сохраняет бронь. */
    fun save() {
        // Save needs both an open form and loaded options, otherwise it silently returns.
        val f = _state.value.form ?: return
        val o = _state.value.options ?: return
        // Checks run in order and the first failing message wins. Period bookings need an end
        // date, at least one slot and both times in every slot; one-off bookings need both times.
        val error = when {
            f.title.isBlank() -> "Напишите название — что будет на дорожках"
            f.period && f.until.isBlank() -> "Укажите, по какое число"
            f.period && f.slots.isEmpty() -> "Добавьте дни недели и время"
            f.period && f.slots.any { it.start.isBlank() || it.end.isBlank() } ->
                "В каждой строке укажите время — с какого и до какого часа"
            !f.period && (f.onceStart.isBlank() || f.onceEnd.isBlank()) ->
                "Укажите время: с какого и до какого часа"
            else -> null
        }
        // A validation error stops before any request, and saving stays false.
        if (error != null) { _state.update { it.copy(formError = error) }; return }
        // Спортсменов из отмеченных групп отдельно не перечисляем.
        val memberIds = o.groups.filter { it.id in f.groupIds }
            .flatMap { g -> g.members.map { it.id } }.toSet()
        // Hidden groups and athletes are sent back so an edit does not drop them. For example,
        // selected group A with members k1 and k2 plus selected athletes {k1, k3} send athletes
        // [k3]. A one-off booking becomes a single slot with an empty end date.
        val body = LaneBookingBody(
            title = f.title.trim(),
            discipline = f.discipline,
            lanesCount = f.count,
            date = f.from,
            until = if (f.period) f.until else "",
            slots = if (f.period) f.slots
                    else listOf(LaneSlot(start = f.onceStart, end = f.onceEnd)),
            coachId = f.coachId,
            groupIds = f.groupIds.toList() + f.hiddenGroups,
            athleteIds = (f.kidIds.filter { it !in memberIds } +
                    f.hiddenKids.filter { it !in f.kidIds }),
            guests = f.guests.trim(),
            guestsCount = f.guestsCount.trim(),
        )
        // saving is raised only after validation passes and just before the request.
        _state.update { it.copy(saving = true, formError = null) }
        viewModelScope.launch {
            runCatching { upsertLaneBooking(api, f.editId, body) }
                .onSuccess { it: SaveLaneResult ->
                    val conflicts = it.propagation.filter { p -> p.rosterConflict }.size
                    // Builds up to three notices separated by newlines; an empty result becomes
                    // null so no message is shown.
                    val note = buildString {
                        if (it.checksAdded > 0) {
                            val me = it.checksMine > 0
                            val myClause = if (me) " и вас уведомили системой" else ""
                            // One added check and several checks use different wording, and the
                            // clause about the current user is added only when checksMine is above
                            // zero.
                            append(when (it.checksAdded) {
                                1 -> "Запись добавлена тем, кто в группе$myClause. Ожидает подтверждения."
                                else -> "Записи добавлены тем, кто в группе${
                                    if (me) " ($myClause)" else ""}. Ожидают подтверждения."
                            })
                        }
                        if (it.guestsApplied) {
                            if (isNotEmpty()) append("\n")
                            append("Гости не учтены и требуют зависимостей: проверьте на карте расписания")
                        }
                        if (conflicts > 0) {
                            if (isNotEmpty()) append("\n")
                            append("Часть участников уже записана в «Состав дня» на те же дни и время. Проверьте внутри дня")
                        }
                    }.ifBlank { null }
                    // Closes the form, drops any open roster and bumps revision so observers can
                    // tell the data changed.
                    _state.update { s -> s.copy(form = null, saving = false, savedNote = note,
                        rosterDay = null, roster = null, revision = s.revision + 1) }
                    loadList()
                    // When the result carries a booking id, its card opens right after the list
                    // reload starts.
                    it.bookingId?.let { bookingId -> openCard(bookingId) }
                }
                .onFailure { e -> _state.update {
                    it.copy(saving = false, formError = e.userMessage().ifBlank { "Не удалось сохранить" })
                } }
        }
    }

    /** Карточка: бронь + таймлайн дней; выбранный день сразу грузит состав.
     *  [dayId] — день, который раскрыть сразу. */
    fun openCard(id: String, dayId: String? = null) {
        // Old card and roster data are cleared before the fetch so the previous booking never
        // shows under the new id.
        _state.update { it.copy(cardId = id, cardDay = dayId, card = null, cardError = null,
            rosterDay = null, roster = null) }
        refreshCard(dayId)
    }

    private fun refreshCard(openDay: String? = null) {
        // The id is captured so that a response arriving after the user opened another card is
        // ignored.
        val id = _state.value.cardId ?: return
        viewModelScope.launch {
            runCatching { api.laneBooking(id) }
                .onSuccess { b ->
                    if (_state.value.cardId != id) return@onSuccess
                    // Таймлайн — только по начавшимся дням.
                    val days = b.days.filter { it.started }
                    // Какой день раскрыть: запрошенный (если начался) → текущий →
                    // последний начавшийся.
                    val target = listOfNotNull(
                        openDay?.takeIf { f -> b.days.any { d -> d.id == f && d.started } },
                        _state.value.rosterDay?.takeIf { f -> b.days.any { d -> d.id == f } },
                        days.lastOrNull()?.id)
                        .firstOrNull()
                    // Day choice example: a requested day that has not started is skipped, a
                    // roster day still present in the booking is kept, and otherwise the last
                    // started day opens. With no candidate the roster is cleared. openCard clears
                    // rosterDay, so the second choice only applies to refreshes from mark and
                    // cancel.
                    _state.update { it.copy(card = b, cardError = null) }
                    if (target != null) showRoster(target) else
                        _state.update { it.copy(roster = null, rosterDay = null) }
                }
                .onFailure { e -> if (_state.value.cardId == id) _state.update {
                    // The error is written only if the same card is still open.
                    it.copy(cardError = e.userMessage().ifBlank { "Нет ответа" })
                } }
        }
    }

    /**
     * Closing the card drops the loaded booking and its roster together.
     */
    fun closeCard() {
        _state.update { it.copy(cardId = null, cardDay = null, card = null, roster = null,
            rosterDay = null) }
    }

    /** Тап по дню таймлайна: раскрыть его состав или свернуть уже раскрытый. */
    fun toggleRoster(dayId: String) {
        // Tapping the already open day collapses it without a request.
        if (_state.value.rosterDay == dayId) {
            _state.update { it.copy(rosterDay = null, roster = null) }
            return
        }
        showRoster(dayId)
    }

    /** Состав дня: выбирает день и грузит его состав. */
    private fun showRoster(dayId: String) {
        // Refreshing the same day keeps the old roster visible while it loads, but switching days
        // shows none until the answer arrives.
        _state.update { s -> s.copy(
            rosterDay = dayId,
            // Прежний состав оставляем, только если он того же дня.
            roster = s.roster?.takeIf { it.day.id == dayId },
            rosterError = null) }
        viewModelScope.launch {
            runCatching { api.laneBookingDay(dayId) }
                .onSuccess { r ->
                    if (_state.value.rosterDay == dayId) _state.update {
                        it.copy(roster = r) }
                }
                .onFailure { e -> if (_state.value.rosterDay == dayId) _state.update {
                    it.copy(rosterError = e.userMessage().ifBlank { "Нет ответа" })
                } }
        }
    }

    /** Отметка спортсмена в составе дня; повторная та же отметка снимает её. */
    fun mark(dayId: String, athleteId: String, status: String) {
        // Sending the status already set clears it by sending "none"; with no roster loaded the
        // requested status is sent as is.
        val cur = _state.value.roster?.roster?.find { it.athleteId == athleteId }?.status
        val next = if (cur == status) "none" else status
        viewModelScope.launch {
            // On success the whole card is reloaded with this day requested, so the roster is
            // fetched again only if the day has started.
            runCatching { api.markLaneKid(dayId, athleteId, next) }
                .onSuccess { refreshCard(dayId) }
                .onFailure { e -> _state.update {
                    // Errors go to savedNote, the same message slot that save notices use.
                    it.copy(savedNote = e.userMessage().ifBlank { "Не удалось отметить" })
                } }
        }
    }

    /** Отмена: день ([dayId]) или бронь целиком. */
    fun cancel(b: LaneBooking, dayId: String?, reason: String) {
        viewModelScope.launch {
            runCatching { api.cancelLaneBooking(b.id, dayId, reason) }
                .onSuccess { c ->
                    val soloWarning = b.kids.isNotEmpty() && c.days > 0
                    // Counts not-started days in the booking as it was passed in, before
                    // cancelling. For example, cancelling one day out of 3 upcoming keeps the card
                    // open, while out of 1 it closes.
                    val cancelledDays = b.days.count { !it.started }
                    _state.update { s -> s.copy(
                        revision = s.revision + 1,
                        savedNote = (if (dayId != null) "День отменён" else "Бронь отменена") +
                            if (soloWarning) " — семьям ушло сообщение" else "") }
                    // The list is reloaded only if it was loaded before.
                    if (_state.value.list != null) loadList()
                    // Если отменён один день, а предстоящих было больше одного, карточка
                    // остаётся открытой; иначе закрываем её.
                    if (dayId != null && cancelledDays > 1) refreshCard() else closeCard()
                }
                .onFailure { e -> _state.update {
                    it.copy(savedNote = e.userMessage().ifBlank { "Не удалось отменить" })
                } }
        }
    }

    /**
     * Clears the shared message slot for save notices and for mark and cancel errors alike.
     */
    fun clearMessage() { _state.update { it.copy(savedNote = null) } }

    /** Закрыть всё поверх списка: форму, запрос на новую бронь и карточку с составом. */
    fun closeAll() {
        // Closes everything layered over the list; the list itself and any message are kept.
        _state.update {
            it.copy(cardId = null, card = null, rosterDay = null, roster = null,
                askForDay = false, form = null, formError = null)
        }
    }

}
