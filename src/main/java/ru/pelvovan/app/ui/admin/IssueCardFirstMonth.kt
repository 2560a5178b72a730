/*
 * Issues a first-month subscription for an athlete card and folds the outcome into the admin
 * state. The ticket is compared with firstMonthTicket so that only a still-current request closes
 * the first-month dialog or puts its error there; a stale one gets only a top-level message or
 * error.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.issueFirstMonth
import ru.pelvovan.app.data.remote.userMessage

internal suspend fun AdminViewModel.issueCardFirstMonth(
    ticket: Int,
    card: FirstMonthTarget.Card,
    choice: FirstMonthChoice,
) {
    val outcome = runCatching { api.issueFirstMonth(card.athleteId, choice) }
    // Checked after the suspend call, so a ticket advanced in the meantime marks this result
    // stale.
    val stillOpen = ticket == firstMonthTicket
    outcome.fold(
        onSuccess = { result ->
            if (stillOpen) firstMonthTicket += 1
            _state.update {
                // If firstMonthDone returns "Issued", the message reads "<name>: issued".
                it.copy(
                    firstMonth = if (stillOpen) null else it.firstMonth,
                    message = "${card.name}: ${firstMonthDone(result).replaceFirstChar(Char::lowercase)}",
                )
            }
            if (_state.value.card?.athlete?.id == card.athleteId) openCard(card.athleteId)
        },
        onFailure = { error ->
            val message = error.userMessage()
            if (stillOpen) {
                _state.update { st ->
                    st.copy(firstMonth = st.firstMonth?.copy(busy = false, error = message))
                }
            } else {
                _state.update { it.copy(error = message) }
            }
        },
    )
}
