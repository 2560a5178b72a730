/*
 * Immutable UI state for the coach's personal screen. Every field has a default, so an empty
 * constructor gives the initial idle state.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.PersonalOverview
import ru.pelvovan.app.data.remote.PersonalSummary

data class CoachPersonalState(
    val summary: PersonalSummary? = null,
    val data: PersonalOverview? = null,
    val loading: Boolean = false,
    val failed: String? = null,
    val busy: Boolean = false,
    val showList: Boolean = false,
    val message: String? = null,
)
