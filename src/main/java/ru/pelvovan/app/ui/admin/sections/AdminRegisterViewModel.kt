/*
 * Holds the state of the admin monthly register screen. load fetches the active groups, picks a
 * group and requests its register for the current month. pickCoach, pick and shift change the
 * selection and start new fetches. Every register request goes through fetch, which uses requestNo
 * so that only the newest response is applied.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.monthEnd
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.RegisterResponse
import ru.pelvovan.app.data.remote.userMessage

/** Ведомость по одной группе: тренеры закреплены за группами, поэтому выбор тренера лишь отбирает группы. */
class AdminRegisterViewModel(private val api: ApiService) : ViewModel() {
    var groups: List<Group>? by mutableStateOf(null)
        private set
    var groupId: String? by mutableStateOf(null)
        private set
    /** [coachKey] выбранного тренера. null — все тренеры. */
    var coach: String? by mutableStateOf(null)
        private set
    /**
     * The month key is the first seven characters of today(), and fetch appends "-01" to it for
     * the period start.
     */
    var month by mutableStateOf(today().take(7))
        private set
    var register: RegisterResponse? by mutableStateOf(null)
        private set
    var error: String? by mutableStateOf(null)
        private set
    var loading by mutableStateOf(false)
        private set

    /** Группы под выбранного тренера. null — список ещё не загружен. */
    val shown: List<Group>?
        get() {
            val all = groups ?: return null
            val c = coach ?: return all
            return all.filter { coachKey(it) == c }
        }

    /** Номер последнего запроса ведомости: ответы на более ранние запросы отбрасываются. */
    private var requestNo = 0

    fun open() {
        month = today().take(7)
        register = null
        error = null
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Inactive groups are filtered out before the list is stored, so they can never be
            // selected.
            runCatching { registerByCoach(api.groups().items.filter { it.active }) }
                .onSuccess { list ->
                    groups = list
                    // A remembered group or coach that is missing from the fresh list is cleared,
                    // so the pick below falls back to one that exists.
                    if (groupId != null && list.none { it.id == groupId }) groupId = null
                    if (coach != null && list.none { coachKey(it) == coach }) coach = null
                }
                .onFailure { if (groups == null) error = it.userMessage() }
            // Сначала первая группа выбранного тренера, иначе вообще первая.
            val pick = groupId ?: (shown?.firstOrNull()?.id ?: groups?.firstOrNull()?.id) ?: return@launch
            groupId = pick
            fetch(pick, month)
        }
    }

    /**
     * Выбранная группа не из нового тренера — подставляем первую из его групп,
     * чтобы ведомость не показывала несуществующий выбор.
     */
    fun pickCoach(key: String?) {
        if (key == coach) return
        coach = key
        val list = groups.orEmpty()
        val current = list.firstOrNull { it.id == groupId }
        // With key null (all coaches) the current group stays selected; otherwise the coach's
        // first group is picked, and nothing changes if that coach has no groups.
        if (key != null && (current == null || coachKey(current) != key)) {
            list.firstOrNull { coachKey(it) == key }?.let { pick(it.id) }
        }
    }

    fun pick(id: String) {
        if (id == groupId) return
        groupId = id
        register = null
        viewModelScope.launch { fetch(id, month) }
    }

    /** Будущий месяц не показываем. */
    fun shift(delta: Int) {
        val next = shiftMonth(month, delta)
        // Compares the strings with the current month key, so any later month is refused.
        if (next > today().take(7)) return
        month = next
        register = null
        groupId?.let { id -> viewModelScope.launch { fetch(id, next) } }
    }

    private suspend fun fetch(id: String, forMonth: String) {
        // Example: a fetch for group A takes number 1, then switching to B takes 2; if A answers
        // last, 1 != 2, so its result and its loading reset are ignored.
        val request = ++requestNo
        error = null
        loading = true
        runCatching { api.register(id, "$forMonth-01", monthEnd(forMonth)) }
            .onSuccess {
                if (request == requestNo) {
                    register = it
                    loading = false
                }
            }
            .onFailure {
                if (request == requestNo) {
                    error = it.userMessage()
                    loading = false
                }
            }
    }
}
