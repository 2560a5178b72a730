package ru.pelvovan.app.ui.common

import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.LaneSlot

/**
 * A null editId marks a new booking, so saving creates instead of updating. from defaults to
 * today() when each form is constructed.
 */
data class LaneForm(
    val editId: String? = null,
    val title: String = "",
    val discipline: String = "",
    val hasDiscipline: Boolean = false,
    val count: Int = 1,
    val period: Boolean = false,
    val from: String = today(),
    val until: String = "",
    val onceStart: String = "",
    val onceEnd: String = "",
    val slots: List<LaneSlot> = emptyList(),
    val coachId: String = "",
    val groupIds: Set<String> = emptySet(),
    val kidIds: Set<String> = emptySet(),
    val hiddenGroups: List<String> = emptyList(),
    val hiddenKids: List<String> = emptyList(),
    val guests: String = "",
    val guestsCount: String = "",
    val find: String = "",
    val mainGroups: Set<String> = emptySet(),
)
