package ru.pelvovan.app.data.remote

import kotlin.time.Duration.Companion.minutes
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.pelvovan.app.core.design.poolDate

/** Absence flag for one athlete. A non-null [kind] marks a real miss; [answerIsCurrent] tells whether
 * the last answer still applies, [needsReport] whether the flag still needs attention. */
@Serializable
data class AbsenceFlag(
    @SerialName("athlete_id") val athleteId: String,
    val name: String = "", val groups: List<AbsenceGroupRef> = emptyList(),
    val kind: String? = null, val missed: Int = 0, val lessons: Int = 0, val since: String? = null,
    @SerialName("last_attended") val lastAttended: String? = null,
    val reason: String? = null,
    val report: AbsencePending? = null, val handled: AbsenceHandled? = null,
    @SerialName("last_answer") val lastAnswer: AbsenceAnswer? = null,
) {
    /** Whether the last «note»/«seen» answer was given on or after the start of the current cycle:
     * [lastAttended] for a streak, [since] otherwise (compared by their date part). Without a horizon
     * the answer counts as current. */
    private val noteAnsweredThisTime: Boolean get() {
        val last = lastAnswer ?: return false
        if (last.outcome != "note" && last.outcome != "seen") return false
        // An unparseable answer time never counts as current.
        val answered = last.at?.let(::poolDate) ?: return false
        val horizon = if (kind == "streak") lastAttended else since
        // Dates are compared as strings, so both sides need the same fixed-width date form. An
        // answer given on the horizon day itself still counts as current.
        val stale = horizon != null && answered < horizon.take(10)
        return !stale
    }

    /** Whether the flag was handled more than a minute after the last answer. Without a parseable
     * answer time any handling counts; without a parseable handling time it doesn't. */
    val handledAfterAnswer: Boolean get() {
        val h = handled ?: return false
        // Without a parseable answer time, any handling counts as later and voids the answer.
        val answer = lastAnswer?.at?.instantOrNull() ?: return true
        val handledAt = h.at?.instantOrNull() ?: return false
        // The one-minute margin means handling recorded within a minute of the answer leaves the
        // answer in force.
        return handledAt > answer + 1.minutes
    }

    /** Whether the last answer still applies: never while a report is pending or after later handling.
     * «note»/«seen» answers must belong to the current cycle (see [noteAnsweredThisTime]); other
     * outcomes apply only while the flag is handled. */
    val answerIsCurrent: Boolean get() {
        val last = lastAnswer ?: return false
        // A pending report or later handling voids the answer for every outcome, including
        // «note»/«seen».
        if (report != null || handledAfterAnswer) return false
        return if (last.outcome == "note" || last.outcome == "seen") noteAnsweredThisTime
        else handled != null
    }

    /** A real miss (a [kind] is set) with no report, no handling and no current «note»/«seen» answer. */
    val needsReport: Boolean get() =
        kind != null && report == null && handled == null && !noteAnsweredThisTime
}
