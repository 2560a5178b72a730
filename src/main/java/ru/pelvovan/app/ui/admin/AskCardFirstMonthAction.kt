/*
 * Loads first-month facts for one athlete card, then either opens a question about missing past
 * months or clears it and shows a message. The ticket captured at construction must still equal
 * the model's firstMonthTicket, otherwise the reply is ignored; the no-gaps and failure outcomes
 * increment the ticket so any older pending reply is dropped.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.athleteFirstMonth
import ru.pelvovan.app.data.remote.firstMonthUnsupported
import ru.pelvovan.app.data.remote.userMessage

internal class AskCardFirstMonthAction(
    private val ticket: Int,
    private val model: AdminViewModel,
    private val target: FirstMonthTarget.Card,
) {
    suspend operator fun invoke() {
        runCatching { model.api.athleteFirstMonth(target.athleteId) }
            .onSuccess { facts ->
                // Тикет сменился — ответ устарел.
                if (ticket != model.firstMonthTicket) return@onSuccess
                // No gaps means nothing to ask, though the card still gets the facts.
                if (firstMonthGaps(facts).isEmpty()) {
                    model.firstMonthTicket++
                    model._state.update {
                        it.copy(
                            firstMonth = null,
                            cardFirstMonth = facts,
                            message = "${target.name}: квитанции за прошлые месяцы учебного года уже есть",
                        )
                    }
                } else {
                    // Unlike the other outcomes, the ticket stays unchanged while the question is
                    // open.
                    model._state.update {
                        it.copy(firstMonth = FirstMonthAsk(target, facts), cardFirstMonth = facts)
                    }
                }
            }
            .onFailure { error ->
                if (ticket != model.firstMonthTicket) return@onFailure
                model.firstMonthTicket++
                val reason = if (error.firstMonthUnsupported()) {
                    "Сервер ещё не умеет выставлять прошлые месяцы — поправьте в «Квитанциях»"
                } else {
                    // Unsupported-server errors get a fixed hint; everything else uses the generic
                    // message.
                    error.userMessage()
                }
                model._state.update { it.copy(firstMonth = null, message = reason) }
            }
    }
}
