package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.firstMonthUnsupported
import ru.pelvovan.app.data.remote.requestFirstMonth
import ru.pelvovan.app.data.remote.userMessage

/**
 * Asks the server for the first-month facts before approving, so the admin sees them with the
 * start date. Ticketed so two rapid taps resolve to the latest.
 */
internal suspend fun AdminViewModel.askFirstMonthTicket(
    ticket: Int,
    request: PoolRequest,
    familyUserId: String,
    target: FirstMonthTarget.Approve,
    confirmed: Boolean,
) {
    // The ticket is checked only after the call returns, so the slower of two rapid taps is the
    // one dropped.
    val computed = runCatching { api.requestFirstMonth(request.id, familyUserId) }
    if (ticket != firstMonthTicket) return // a newer preview superseded this one

    computed.onSuccess { facts ->
        _state.update {
            it.copy(firstMonth = FirstMonthAsk(target = target, facts = facts, requestedStart = facts.startDate))
        }
    }
    computed.onFailure { t ->
        firstMonthTicket += 1
        _state.update { it.copy(firstMonth = null) }
        if (t.firstMonthUnsupported()) {
            // The admin has already confirmed, so approval goes ahead without a second prompt.
            if (confirmed) {
                approveAsBefore(target)
            } else {
                // The server has no first-month step: offer to approve as before.
                _state.update { it.copy(firstMonthOldServer = target) }
            }
        } else {
            _state.update { it.copy(error = t.userMessage()) }
        }
    }
}
