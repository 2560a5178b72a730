package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.State
import ru.pelvovan.app.data.remote.AbsenceFlag

/**
Expose the absence for an id.
Returns the absence flag stored in the state for [id], or null.
 */
internal class AbsenceLookup(private val state: State<CoachState>) : (String) -> AbsenceFlag? {
    /**
     * Reads state.value on each call, so it sees the latest map; an unknown id gives null.
     */
    override fun invoke(id: String): AbsenceFlag? = state.value.absence[id]
}
