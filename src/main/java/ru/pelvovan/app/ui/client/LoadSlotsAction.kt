/*
 * Stores the item's athlete in the slots state, then asks the view model to load its makeup slots
 * by id. An item without an athlete changes nothing.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Athlete

// Запоминаем спортсмена и загружаем для него слоты отработки.
private class LoadSlotsAction(
    private val item: InboxItem,
    private val viewModel: ClientViewModel,
    private val slotsForState: MutableState<Athlete?>,
) : () -> Unit {
    override fun invoke() {
        val a = item.athlete ?: return
        slotsForState.value = a
        viewModel.loadMakeupSlots(a.id)
    }
}
