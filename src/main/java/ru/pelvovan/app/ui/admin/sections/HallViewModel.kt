/*
 * Holds the hall of fame screen state in one flow and changes it from coroutines on the view model
 * scope. A load fetches the board for a season together with the nominations book. It then starts
 * loading candidates for the board's first nomination. Admin actions go through perform, which on
 * success clears candidates, posts a confirmation and reloads the current season. Two plain fields
 * are shared across these coroutines: season is updated only by a successful board load, and
 * boardRequest numbers each load so late answers can be discarded. CSV export fills a separate
 * file viewer slot in the same state.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.AwardTitleRequest
import ru.pelvovan.app.data.remote.NominationForm
import ru.pelvovan.app.data.remote.addNomination
import ru.pelvovan.app.data.remote.awardTitle
import ru.pelvovan.app.data.remote.deleteNomination
import ru.pelvovan.app.data.remote.editNomination
import ru.pelvovan.app.data.remote.hallBoard
import ru.pelvovan.app.data.remote.hallCandidates
import ru.pelvovan.app.data.remote.hallCsv
import ru.pelvovan.app.data.remote.nominations
import ru.pelvovan.app.data.remote.removeTitle
import ru.pelvovan.app.data.remote.userMessage

/**
 * Зал славы: номинации, присуждение и снятие званий, кандидаты по номинациям,
 * CSV итогов сезона и просмотр других сезонов.
 */
class HallViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(HallState())
    val state: StateFlow<HallState> = _state.asStateFlow()

    /** Сезон, открытый к просмотру. */
    private var season: String? = null

    /**
     * Номер последней загрузки зала. Быстрое переключение сезонов
     * запускает несколько запросов; завершиться они могут в произвольном
     * порядке, и устаревший ответ не должен затереть только что открытый сезон.
     */
    private var boardRequest = 0

    /**
     * The first load passes a null season, and the season field then takes whatever board.season
     * the server returns.
     */
    init {
        refresh()
    }

    fun refresh() = load(season)

    private fun load(target: String?) {
        // Example: openSeason("2023") takes request 2 and openSeason("2024") takes request 3. If
        // the answer to request 2 arrives last, 2 != 3, so both handlers return without touching
        // the state.
        val request = ++boardRequest
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            runCatching {
                // Сбой выборки номинаций не роняет загрузку зала.
                val board = api.hallBoard(target)
                // Only the hallBoard failure reaches onFailure. A failed nominations call becomes
                // null, and the board falls back to its own nominations.
                board to runCatching { api.nominations() }.getOrNull()
            }.onSuccess { (board, nominationsBook) ->
                if (request != boardRequest) return@onSuccess
                // The comparison runs before season is overwritten. A refresh of the same season
                // therefore keeps the loaded candidates, while a new season resets them.
                val sameSeason = board.season == season
                season = board.season
                _state.update {
                    it.copy(
                        loading = false,
                        // Номинации из справочника, если он загрузился;
                        // иначе — те, что пришли с залом.
                        board = if (nominationsBook != null) {
                            board.copy(nominations = nominationsBook.items)
                        } else {
                            board
                        },
                        rules = nominationsBook?.rules ?: it.rules,
                        // Кандидаты привязаны к сезону: при смене сезона сбрасываются.
                        candidates = if (sameSeason) it.candidates else emptyList(),
                        candidatesLoading = if (sameSeason) it.candidatesLoading else emptySet(),
                        candidatesFailed = if (sameSeason) it.candidatesFailed else emptySet(),
                    )
                }
                // Подтянуть кандидатов первой номинации сезона.
                val first = board.nominations.firstOrNull()?.code
                // The first code comes from the board as the server sent it, not from the
                // nominations book. loadCandidates reads the season that was just assigned.
                if (first != null) loadCandidates(first)
            }.onFailure { error ->
                if (request != boardRequest) return@onFailure
                _state.update {
                    it.copy(
                        loading = false,
                        error = error.userMessage(),
                        message = when {
                            // With no board loaded yet, only error is set and the message stays as
                            // it was.
                            it.board == null -> it.message
                            // season still holds the previous value here because it is updated
                            // only on success. Example: with "2023" open, a failed
                            // openSeason("2024") keeps the 2023 board and reports that 2024 did
                            // not open.
                            target != null && target != season ->
                                "Сезон $target не открылся: ${error.userMessage()}"
                            else -> error.userMessage()
                        },
                    )
                }
            }
        }
    }

    fun openSeason(value: String) = load(value)

    /** Загрузить кандидатов номинации в открытом сезоне. */
    fun loadCandidates(code: String) {
        // Does nothing until a board has loaded at least once.
        val target = season ?: return
        // Marks this nomination as loading and removes any earlier failure mark, so a retry shows
        // progress instead of the error.
        _state.update {
            it.copy(
                candidatesLoading = it.candidatesLoading + code,
                candidatesFailed = it.candidatesFailed - code,
            )
        }
        viewModelScope.launch {
            runCatching { api.hallCandidates(target, code).items }
                .onSuccess { list ->
                    // Устаревший ответ (сезон сменили, пока считали) не
                    // трогает текущих кандидатов.
                    if (target != season) return@onSuccess
                    _state.update {
                        it.copy(
                            candidatesLoading = it.candidatesLoading - code,
                            candidates = it.candidates.filterNot { v -> v.nomination == code } +
                                list,
                        )
                    }
                }
                .onFailure {
                    if (target != season) return@onFailure
                    _state.update {
                        it.copy(
                            candidatesLoading = it.candidatesLoading - code,
                            candidatesFailed = it.candidatesFailed + code,
                        )
                    }
                }
        }
    }

    fun addNomination(form: NominationForm) = perform("Номинация заведена") {
        api.addNomination(form)
    }

    fun editNomination(id: String, form: NominationForm) = perform("Номинация изменена") {
        api.editNomination(id, form)
    }

    fun dropNomination(id: String) = perform("Номинация удалена") { api.deleteNomination(id) }

    fun removeTitle(id: String) = perform("Звание снято") { api.removeTitle(id) }

    /** Присвоить звание атлету в открытом сезоне. */
    fun award(code: String, title: String, athleteId: String, name: String) =
        perform("«$title» присуждено: $name") {
            api.awardTitle(
                AwardTitleRequest(
                    athleteId = athleteId,
                    nomination = code,
                    title = title,
                    season = season ?: "",
                ),
            )
        }

    /** Действие + подтверждение + перечитать зал. */
    private fun perform(done: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess {
                    _state.update {
                        // After the refresh the season is unchanged, so these empty candidates are
                        // kept. Only the first nomination's candidates are fetched again; the
                        // others reappear only through further loadCandidates calls.
                        it.copy(candidates = emptyList(), message = done)
                    }
                    refresh()
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.userMessage(), message = error.userMessage()) }
                }
        }
    }

    /** CSV итогов сезона — в просмотрщик файлов. */
    fun exportSeason(target: String) {
        // The viewer opens at once in a loading state, before the CSV arrives.
        _state.update {
            it.copy(
                viewing = ViewedFile(
                    id = "hall-$target",
                    title = "Итоги сезона $target",
                    loading = true,
                ),
            )
        }
        viewModelScope.launch {
            runCatching { api.hallCsv(target) }
                .onSuccess { bytes ->
                    _state.update {
                        // If another file has been opened in the meantime, it is left alone. If
                        // the viewer was closed, viewing?.copy yields null, so it stays closed.
                        if (it.viewing != null && it.viewing.id != "hall-$target") return@update it
                        it.copy(
                            viewing = it.viewing?.copy(
                                loading = false,
                                bytes = bytes,
                                mime = "text/csv",
                            ),
                        )
                    }
                }
                .onFailure { error ->
                    if (_state.value.viewing?.id != "hall-$target") return@onFailure
                    _state.update { it.copy(viewing = null, error = error.userMessage()) }
                }
        }
    }

    fun closeFile() = _state.update { it.copy(viewing = null) }

    /**
     * Clears only the message; error keeps its last value.
     */
    fun clearMessage() = _state.update { it.copy(message = null) }
}
