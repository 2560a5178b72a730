/*
 * Saves a lane booking remotely, updating it when the form holds an editing id and creating it
 * otherwise, then shows the result in the view model's state. Success closes the form and card,
 * posts a confirmation, increments revision and opens the saved booking; failure stores an error
 * and closes the form.
 */
package ru.pelvovan.app.ui.common

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.LaneBookingBody
import ru.pelvovan.app.data.remote.createLaneBooking
import ru.pelvovan.app.data.remote.updateLaneBooking
import ru.pelvovan.app.data.remote.userMessage

internal suspend fun saveLaneBooking(form: LaneForm, model: LaneBookingsViewModel, body: LaneBookingBody) {
    runCatching {
        val editingId = form.editingId
        if (editingId != null) updateLaneBooking(model.api, editingId, body) else createLaneBooking(model.api, body)
    }.onSuccess { saved ->
        val span = "${saved.days} ${saved.days.plural("день", "дня", "дней")}"
        // The note about families is added only when kids is positive; zero or fewer leaves the
        // suffix empty.
        val extra = if (saved.kids > 0) ", ${saved.kids} ${saved.kids.plural("ребёнок", "ребёнка", "детей")} — семьям ушло сообщение" else ""
        model._state.update {
            it.copy(
                formShown = false, card = null,
                info = (if (form.editingId != null) "Бронь сохранена: " else "Дорожки забронированы: ") + span + extra,
                revision = it.revision + 1,
            )
        }
        // Reloads the list only if one is already loaded, so nothing is fetched when no list was
        // shown.
        if (model._state.value.list != null) model.loadList()
        model.openCard(saved.id)
    }.onFailure { e ->
        // Fall back to a generic message when the server gives none
        model._state.update {
            it.copy(error = e.userMessage().ifBlank { "Не удалось сохранить" }, formShown = false)
        }
    }
}
