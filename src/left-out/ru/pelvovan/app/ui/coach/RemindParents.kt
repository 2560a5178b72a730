/*
 * Sends parent reminders for each kind in turn, batching athlete ids per request and summing the
 * returned counts into per-kind tallies. Afterwards it marks today's reminder keys and writes a
 * summary or error into the shared state.
 */
package ru.pelvovan.app.ui.coach

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.RemindRequest
import ru.pelvovan.app.data.remote.userMessage

private suspend fun CoachViewModel.remindParents(kinds: List<String>, athleteIds: List<String>) {
    val tallies = mutableListOf<Pair<String, RemindTally>>()
    var failure: String? = null
    for (kind in kinds) {
        val result = runCatching {
            // With 450 ids this makes three calls (200, 200, 50); one failing call fails the whole
            // kind.
            athleteIds.chunked(200).map { api.remind(RemindRequest(kind, it)) }
        }
        val parts = result.getOrNull()
        if (parts == null) {
            // Stop at the first failed kind; tallies collected so far are still applied.
            failure = result.exceptionOrNull()?.let { e -> userMessage(e) }
            break
        }
        tallies += kind to RemindTally(
            sent = parts.sumOf { it.sent },
            alreadyToday = parts.sumOf { it.alreadyToday },
        )
    }
    val day = today()
    // Keys cover every athlete of each succeeded kind, not only those counted as sent.
    val sentKeys = tallies.flatMap { (kind, _) -> athleteIds.map { remindKey(day, kind, it) } }
    val summary = remindSummary(tallies, athleteIds.size > 1)
    _state.update {
        it.copy(
            reminded = it.reminded + sentKeys,
            message = if (failure == null) summary else it.message,
            remindError = failure?.let { f -> if (summary.isNotBlank()) "$summary. Не отправлено: $f" else f },
        )
    }
}
