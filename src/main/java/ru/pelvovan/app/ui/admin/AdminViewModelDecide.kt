/*
 * Sends an admin's approve or reject decision for a pool request and updates the admin screen
 * state. One of three server calls is chosen by `approved` and by whether a first-month choice was
 * given; only the signup approval returns a first-month outcome, which then feeds both the failure
 * banner and the message tail. On success it adds a decided row and a message, then refreshes the
 * list and reloads the archive if it is open. On failure it passes the exception to
 * decisionFailed, with a retry only in some cases.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.DecisionRequest
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.SignupDecision
import ru.pelvovan.app.data.remote.approveSignup

/** Performs the decide call and tidies the request list up. */
internal suspend fun AdminViewModel.decideRequest(
    approved: Boolean,
    firstMonth: FirstMonthChoice?,
    request: PoolRequest,
    note: String,
    twin: String?,
    amount: Int?,
    split: DisputeAgreement?,
) {
    // Any exception thrown by the chosen call becomes a failed result, so the block's value is
    // either the first-month outcome or null.
    val succeeded = runCatching {
        if (approved && firstMonth != null) {
            // Only this path returns the server's first-month outcome.
            api.approveSignup(request.id, SignupDecision(note = note, firstMonth = firstMonth, twin = twin))
                .firstMonth
        } else if (approved) {
            api.approveRequest(
                request.id,
                DecisionRequest(note, amount, twin, split?.debts, split?.months, split?.next),
            )
            // Plain approval and rejection yield null, so firstMonthFailure and firstMonthTail get
            // no server outcome for them.
            null
        } else {
            api.rejectRequest(request.id, DecisionRequest(note = note))
            null
        }
    }
    // A null value still counts as success here; only a thrown call takes the else branch.
    if (succeeded.isSuccess) {
        val firstMonthOutcome = succeeded.getOrNull()
        _state.update { current ->
            // A fresh first-month failure replaces the one already shown; otherwise that one stays.
            val grantFailure = firstMonthFailure(request, firstMonthOutcome) ?: current.firstMonthFailed
            current.copy(
                decidedNow = current.decidedNow +
                    DecidedRow(
                        who = request.who,
                        kind = kindShort(request.kind),
                        result = if (approved) "одобрено" else "отклонено",
                        ok = approved,
                    ),
                firstMonthFailed = grantFailure,
                message = if (approved && amount != null) {
                    "Согласовано: ${money(amount.toLong())} — новая квитанция у клиента"
                } else {
                    val body = buildString {
                        append(
                            if (approved) {
                                "Одобрено. Клиент получит уведомление."
                            } else if (request.byCoach) {
                                "Отклонено. Тренер увидит причину и передаст маме."
                            } else {
                                "Отклонено. Клиент увидит причину в сообщениях."
                            },
                        )
                        // Only an approval names the first-month outcome.
                        if (approved) append(firstMonthTail(firstMonthOutcome))
                    }
                    body
                },
            )
        }
        refresh()
        // Keep an open archive in step with the decision.
        if (_state.value.archiveMode) {
            loadArchive()
        }
    } else {
        // A failed result always holds an exception; a retry is offered only for an approval
        // without a twin, while rejections and twin approvals pass null.
        decisionFailed(
            succeeded.exceptionOrNull()!!,
            retry = if (approved && twin == null) TwinRetry(request, note, firstMonth) else null,
        )
    }
}
