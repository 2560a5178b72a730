package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolDirection
import ru.pelvovan.app.data.remote.PoolDirectionRequest
import ru.pelvovan.app.data.remote.PoolDirectionsResponse
import ru.pelvovan.app.data.remote.PoolRulesForm
import ru.pelvovan.app.data.remote.addPoolDirection
import ru.pelvovan.app.data.remote.deletePoolDirection
import ru.pelvovan.app.data.remote.editPoolDirection
import ru.pelvovan.app.data.remote.savePoolRules
import ru.pelvovan.app.data.remote.savePoolWater

/** Pool settings: rules, water temperature, directions and their media. */
class PoolSettingsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state


    fun saveRules(value: PoolRulesForm, onDone: () -> Unit) =
        save("Правила сохранены", onDone) {
            savePoolRules(api, value)
            load()
        }

    fun saveWater(tempC: String) = save("Температура воды сохранена", {}) {
        val w = savePoolWater(api, tempC)
        // While nothing is loaded, the returned temperature is not stored.
        _state.update { st ->
            st.copy(loaded = st.loaded?.copy(waterTemperatureC = w.water))
        }
    }

    private fun takeDirections(r: PoolDirectionsResponse) {
        _state.update { st ->
            st.copy(
                loaded = st.loaded?.copy(directions = r.directions),
                media = st.media + r.directions.flatMap { it.media }.associate { it.id to it.mime },
            )
        }
        directionThumbs(r.directions)
    }

    private fun directionThumbs(directions: List<PoolDirection>) {
        // Thumbnails for each direction's first media item, unless it is a video.
        directions
            .mapNotNull { it.media.firstOrNull()?.takeIf { m -> !m.isVideo }?.id }
            .forEach { loadThumb(it) }
    }

    fun saveDirection(id: String?, body: PoolDirectionRequest) =
        save(if (id == null) "Направление добавлено" else "Направление сохранено", {}) {
            // Captured before the call so the added direction can be told apart once the list is
            // replaced. If nothing is loaded yet, this set is empty and every returned direction
            // counts as new.
            val old = _state.value.loaded?.directions?.map { it.id }?.toSet().orEmpty()
            val r = if (id == null) addPoolDirection(api, body) else editPoolDirection(api, id, body)
            takeDirections(r)
            // On add, the selected direction is the new one (not among the old ids)
            // with the highest sort.
            val selectedId = if (id == null)
                // Null when the response holds no id outside the old set.
                r.directions.filter { it.id !in old }.maxByOrNull { it.sort }?.id
            else id
            _state.update { it.copy(
                directionDone = PoolDirectionDone(++directionDoneRequest, id, selectedId)) }
        }

    fun deleteDirection(id: String) =
        save("Направление удалено", {}, false) {
            val r = deletePoolDirection(api, id)
            takeDirections(r)
            _state.update { it.copy(
                directionDone = PoolDirectionDone(++directionDoneRequest, id, null)) }
        }

    fun directionDoneTaken(done: PoolDirectionDone) {
        _state.update {
            // A newer event that arrived in the meantime is left in place.
            if (it.directionDone == done) it.copy(directionDone = null) else it
        }
    }

    private var directionDoneRequest = 0

}
