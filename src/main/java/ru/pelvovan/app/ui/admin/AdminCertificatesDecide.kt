package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.PoolRequest

/**
 * Routes the approve action: requests with twins ask first; coach,
 * receipt-dispute and removal requests open their own confirmation;
 * signups ask about the first month; the rest are approved directly.
 */
internal class AdminCertificatesDecide(
    private val request: PoolRequest,
    private val viewModel: AdminViewModel,
    private val twinAskState: MutableState<PoolRequest?>,
    private val approvingCoachState: MutableState<PoolRequest?>,
    private val disputingState: MutableState<PoolRequest?>,
    private val approvingRemovalState: MutableState<PoolRequest?>,
) : () -> Unit {
    override fun invoke() {
        when {
            // Order matters: a request with twins always asks first, even if byCoach or its kind
            // would match a later branch.
            request.hasTwins -> setTwinAsk(twinAskState, request)
            request.byCoach -> setApprovingCoach(approvingCoachState, request)
            request.kind == "receipt_dispute" -> setDisputing(disputingState, request)
            request.kind in REMOVAL_APPROVALS -> setApprovingRemoval(approvingRemovalState, request)
            // Signups are not approved here directly. askFirstMonth receives them with approve =
            // true.
            request.kind == "signup" -> viewModel.askFirstMonth(request, approve = true)
            else -> viewModel.decide(request, approve = true)
        }
    }
}
