/*
 * Drives the coach's signup-requests screen: it loads the request list and runs one form that
 * either creates a new request or corrects an existing one (when fixId is set). Side work runs in
 * viewModelScope: groups for the picker, start-date checks through StartPlanLoader, and a delayed
 * family hint, each writing its result into the single state flow. A form must be open, through
 * openForm or openFix, before edit, pickStart, retryStart or send do anything; otherwise they
 * return at once.
 */
package ru.pelvovan.app.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.CoachRequestItem
import ru.pelvovan.app.data.remote.CoachSignupRequest
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.coachFamilyHint
import ru.pelvovan.app.data.remote.coachRequests
import ru.pelvovan.app.data.remote.createCoachSignup
import ru.pelvovan.app.data.remote.fixCoachSignup
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.common.StartChoice
import ru.pelvovan.app.ui.common.StartPlanLoader

class CoachRequestsViewModel(
    private val api: ApiService,
) : ViewModel() {

    /**
     * Every change goes through update, which applies its lambda to the latest value, so
     * concurrent coroutines do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(CoachRequestsState())
    val state: StateFlow<CoachRequestsState> = _state.asStateFlow()

    /** Старт группы грузится в общем движке. */
    private val starts = StartPlanLoader(viewModelScope, api)
    /**
     * Holds at most one pending hint request; refreshHint and closeForm cancel it before anything
     * new starts.
     */
    private var hintJob: Job? = null
    /**
     * Filled by the first successful me() call. While it is null, the group filter does not
     * restrict groups by coach.
     */
    private var myId: String? = null
    /**
     * Generation counter for load(). If load() runs twice (requests 1 and 2) and request 1 answers
     * last, its result is dropped because 1 != 2.
     */
    private var loadRequest = 0

    init {
        load()
    }

    fun load() {
        val request = ++loadRequest
        _state.update { it.copy(loading = true, failed = false) }
        viewModelScope.launch {
            runCatching { api.coachRequests() }
                .onSuccess { response ->
                    if (request != loadRequest) return@launch
                    _state.update {
                        it.copy(
                            loaded = true,
                            failed = false,
                            items = response.items,
                            counts = response.counts,
                        )
                    }
                }
                .onFailure {
                    if (request != loadRequest) return@launch
                    // On failure the previous items and counts stay visible; only the failed flag
                    // is set.
                    _state.update { current -> current.copy(failed = true) }
                }
            _state.update { it.copy(loading = false) }
        }
    }

    /* ───── Группы тренера ───── */

    private fun loadGroups() {
        _state.update { it.copy(groupsLoading = true, groupsFailed = false) }
        viewModelScope.launch {
            if (myId == null) {
                // A failed me() is ignored, and the groups request still runs.
                runCatching { api.me() }.onSuccess { myId = it.id }
            }
            runCatching { api.groups(mine = 1).items }
                .onSuccess { all ->
                    val mine = myId
                    // With mine == null every active group is kept; otherwise a group is kept only
                    // if it is active and its coachId equals mine.
                    val own = all.filter { it.active && (mine == null || it.coachId == mine) }
                    _state.update { it.copy(groups = own, groupsFailed = false) }
                }
                .onFailure { _state.update { s -> s.copy(groupsFailed = true) } }
            _state.update { it.copy(groupsLoading = false) }
        }
    }

    /** [fixGroup] — группа, которую форма подставляет сразу. */
    fun openForm(fixGroup: Group? = null) {
        // Read before the update so the code can tell afterwards whether a new-request draft was
        // already open. A fix form (fixId set) is never reused; it is replaced by a blank form.
        val previous = _state.value.form?.takeIf { it.fixId == null }
        _state.update {
            val open = it.form?.takeIf { form -> form.fixId == null }
            val base = open ?: CoachSignupForm()
            val prepared = if (fixGroup != null) base.copy(groupId = fixGroup.id) else base
            // Уже открытая форма сохраняет подсказку.
            it.copy(form = prepared, hint = if (open != null) it.hint else null)
        }
        loadGroups()
        _state.value.form?.let {
            // The jobs are cancelled only when a fresh form is opened; an existing draft keeps its
            // pending start and hint work.
            if (previous == null) starts.cancel()
            if (previous == null) hintJob?.cancel()
            // The start is loaded if the group changed or no answer exists yet. Example: a draft
            // on group 5 that already has an answer, reopened with group 5, loads nothing;
            // reopened with group 7, it loads.
            if (it.groupId != null &&
                (previous?.groupId != it.groupId || it.start.answer == null)
            ) loadStart(it)
        }
    }

    /** Форма исправления существующей заявки. */
    fun openFix(item: CoachRequestItem) {
        // Consent is preset to true, and only the first ten characters of startDate are kept. A
        // missing start date marks the start as unchecked.
        val form = CoachSignupForm(
            fixId = item.id,
            phone = phoneDigits(item.phone.orEmpty()),
            parentName = item.parentName.orEmpty(),
            lastName = item.lastName.orEmpty(),
            firstName = item.firstName.orEmpty(),
            middleName = item.middleName.orEmpty(),
            birthDate = item.birthDate.orEmpty(),
            // Год нужен, только если полной даты рождения нет.
            birthYear = if (item.birthDate.isNullOrBlank()) item.birthYear else null,
            groupId = item.groupId,
            comment = item.comment.orEmpty(),
            consent = true,
            start = StartChoice(date = item.startDate?.take(10).orEmpty()),
            startUnchecked = item.startDate.isNullOrBlank(),
            returnNote = item.reviewNote?.takeIf { it.isNotBlank() },
        )
        // Stops start results for the previous form, because loadStart's callback writes into
        // whatever form is current.
        starts.cancel()
        _state.update {
            it.copy(
                form = form,
                hint = null,
            )
        }
        loadGroups()
        // Runs the hint at once with the restored phone, last name and parent name.
        refreshHint(form)
        if (form.groupId != null) loadStart(form)
    }

    fun retryGroups() = loadGroups()

    fun closeForm() {
        hintJob?.cancel()
        starts.cancel()
        _state.update { it.copy(form = null, hint = null) }
    }

    /**
     * Правка поля формы. Смена группы подгружает старты новой; смена
     * телефона, фамилии или родителя зовёт family-hint.
     */
    fun edit(change: CoachSignupForm.() -> CoachSignupForm) {
        val before = _state.value.form ?: return
        // Any edit clears the last send error.
        val updated = before.change().copy(error = null)
        _state.update { it.copy(form = updated) }
        if (updated.groupId != before.groupId) loadStart(updated)
        if (before.phone != updated.phone ||
            before.lastName != updated.lastName ||
            before.parentName != updated.parentName
        ) refreshHint(updated)
    }

    private fun refreshHint(form: CoachSignupForm) {
        hintJob?.cancel()
        val phone = form.phone
        // Недописанный телефон — это не «нет телефона», а «ещё не дошли».
        if (phone.isNotEmpty() && !phoneComplete(phone)) {
            _state.update { it.copy(hint = null) }
            return
        }
        val phoneParam = if (phoneComplete(phone)) phoneForServer(phone) else null
        // Слова короче двух букв не ищем.
        val lastName = form.lastName.trim().takeIf { it.length > 1 }
        val parentName = form.parentName.trim().takeIf { it.length > 1 }
        if (phoneParam == null && lastName == null && parentName == null) {
            _state.update { it.copy(hint = null) }
            return  // нечего искать — незачем и дёргать сервер
        }
        // If the job is cancelled during the delay, no request is sent.
        hintJob = viewModelScope.launch {
            delay(500) // тренер перебирает поля подряд, не слать фамилию на каждый символ
            runCatching {
                api.coachFamilyHint(phone = phoneParam, childLastName = lastName, parentName = parentName)
            }.onSuccess {
                // A failed request is ignored and the previous hint stays. A hint of kind "none"
                // is stored as null.
                _state.update { s -> s.copy(hint = it.takeIf { h -> h.kind != "none" }) }
            }
        }
    }

    fun pickStart(date: String) {
        val form = _state.value.form ?: return
        // Choosing a date by hand clears the unchecked mark and the error, then checks the new
        // date.
        val updated = form.copy(
            start = form.start.copy(date = date),
            startUnchecked = false,
            error = null,
        )
        _state.update { it.copy(form = updated) }
        loadStart(updated)
    }

    fun retryStart() {
        val form = _state.value.form ?: return
        loadStart(form)
    }

    /**
     * The callback applies change to the start of the form that is current when the result
     * arrives, so other fields edited meanwhile survive; if the form is closed, nothing is
     * written.
     */
    private fun loadStart(form: CoachSignupForm) =
        starts.load(form.groupId, form.start.date, form.year, { change ->
            _state.update { it.copy(form = it.form?.let { f -> f.copy(start = change(f.start)) }) }
        })

    fun send() {
        val form = _state.value.form ?: return
        // sending is set by this method only while a request is in flight, so its result depends
        // on canSend.
        if (!form.canSend) return
        _state.update { it.copy(form = form.copy(sending = true, error = null)) }
        val body = CoachSignupRequest(
            phone = phoneForServer(form.phone),
            parentName = form.parentName.trim(),
            childLastName = form.lastName.trim(),
            childFirstName = form.firstName.trim(),
            childMiddleName = form.middleName.trim().takeIf { it.isNotEmpty() },
            birthDate = form.birthDate.takeIf { it.isNotBlank() },
            // Год — только пока полной даты нет.
            birthYear = if (form.birthDate.isBlank()) form.birthYear else null,
            groupId = form.groupId,
            consentPd = form.consent,
            comment = form.comment.trim().takeIf { it.isNotEmpty() },
            startDate = form.start.toSend,
        )
        // A non-null fixId sends a fix of that request; otherwise a new request is created.
        val fixId = form.fixId
        viewModelScope.launch {
            runCatching {
                if (fixId != null) api.fixCoachSignup(fixId, body)
                else api.createCoachSignup(body)
            }
                .onSuccess { created ->
                    hintJob?.cancel()
                    starts.cancel()
                    // Example: "Ivanov", "Petr", " " becomes "Ivanov Petr".
                    val kid = listOf(form.lastName, form.firstName, form.middleName)
                        .map(String::trim)
                        .filter(String::isNotEmpty)
                        .joinToString(" ")
                    _state.update {
                        it.copy(form = null, hint = null, sent = SentCoachRequest(kid, created, fixId != null))
                    }
                    // Reloads the list so the sent request appears with fresh counts.
                    load()
                }
                .onFailure { error ->
                    val text = error.userMessage()
                        .ifBlank { "Не отправилось — попробуйте ещё раз" }
                    // Uses it.form, not the snapshot, so a form closed while sending stays closed.
                    _state.update { it.copy(form = it.form?.copy(sending = false, error = text)) }
                }
        }
    }

    fun dismissSent() = _state.update { it.copy(sent = null) }
}
