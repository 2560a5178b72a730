package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.CoachDecisionRequest
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.FirstMonthOutcome
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.SignupDecision
import ru.pelvovan.app.data.remote.approveCoachRequest
import ru.pelvovan.app.data.remote.approveSignup

/**
 * Whether firstMonth is given decides the endpoint, and also how a failure is retried.
 */
internal class ApproveCoachRequestTask(
    private val firstMonth: FirstMonthChoice?,
    private val model: AdminViewModel,
    private val request: PoolRequest,
    private val familyUserId: String?,
    private val twin: String?,
) {
    suspend operator fun invoke() {
        runCatching {
            // Без первого месяца — обычное одобрение заявки, с ним — одобрение
            // регистрации; в первом случае итога по первому месяцу нет.
            if (firstMonth == null) {
                val result = model.api.approveCoachRequest(
                    request.id,
                    CoachDecisionRequest(
                        familyUserId = familyUserId,
                        twin = twin,
                    ),
                )
                // The explicit cast gives both branches the same Pair type, so the destructuring
                // in onSuccess compiles.
                result to (null as FirstMonthOutcome?)
            } else {
                val approved = model.api.approveSignup(
                    request.id,
                    SignupDecision(
                        familyUserId = familyUserId,
                        firstMonth = firstMonth,
                        twin = twin,
                    ),
                )
                approved.coach to approved.firstMonth
            }
        }.onSuccess { (result, firstMonthOutcome) ->
            val familySummary = when {
                // familyCreated is checked first, so it wins if both flags are set.
                result.familyCreated -> "заведена новая семья — родитель войдёт по своему номеру"
                result.familyChosen -> "ребёнок прикреплён к выбранной семье"
                else -> "ребёнок прикреплён к семье с этим номером"
            }
            // A blank password counts as none, and the earlier loginPassword stays shown. The
            // phone falls back from the server's parent phone to the payload, then the author, and
            // ends as an empty string.
            val newPassword = result.password?.takeIf { it.isNotBlank() }?.let { created ->
                LoginPassword(
                    request.who,
                    result.parentPhone ?: request.payload?.phone ?: request.authorPhone.orEmpty(),
                    created,
                    result.parentName,
                )
            }
            model._state.update {
                // A null new loginPassword or first-month failure keeps the previous value instead
                // of clearing it.
                it.copy(
                    decidedNow = it.decidedNow + DecidedRow(request.who, kindShort(request.kind), "одобрено", ok = true),
                    loginPassword = newPassword ?: it.loginPassword,
                    firstMonthFailed = firstMonthFailure(request, firstMonthOutcome) ?: it.firstMonthFailed,
                    message = "Одобрено: $familySummary" +
                        (result.group?.let { g -> ", записан в «$g»" }.orEmpty()) +
                        ". Тренер получит уведомление." +
                        firstMonthTail(firstMonthOutcome),
                )
            }
            // The lists are reread only after success; a failure leaves them as they were.
            model.refresh()
            // Открыта архивная вкладка — перечитываем и её.
            if (model._state.value.archiveMode) model.loadArchive()
        }.onFailure { error ->
            // Повтор предлагаем, только если twin ещё не задан.
            val twinRetry = TwinRetry(request, firstMonth = firstMonth, familyUserId = familyUserId).takeIf { twin == null }
            // The retry carries the same firstMonth and familyUserId, so it repeats the same
            // branch.
            model.decisionFailed(error, twinRetry)
        }
    }
}
