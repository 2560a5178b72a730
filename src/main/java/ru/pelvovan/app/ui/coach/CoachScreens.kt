package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.PoolCard
import ru.pelvovan.app.core.design.PoolCardLine
import ru.pelvovan.app.core.design.PoolCorner
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.weekdayOf
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails

const val COACH_SCHEDULE_TITLE = "Моё расписание"

/** Краткий заголовок колонки дня: «сегодня» / «вчера» / «завтра» или день недели с датой. */
fun coachDayTitle(date: String, startsAt: String): String {
    // Only the first 10 characters are compared, so a full timestamp matches as a plain date.
    val d = date.take(10)
    val today = today()
    return when (d) {
        today -> "сегодня"
        shiftDays(today, -1) -> "вчера"
        shiftDays(today, 1) -> "завтра"
        else -> "${weekdayShort(weekdayOf(date))}, ${formatDate(startsAt)}"
    }
}

/**
 * Shared by clip and border so the outline follows the clipped background.
 */
private val cardShape = RoundedCornerShape(PoolCorner)

/** ISO-instant «ещё не наступил». Битые данные показываем как прошедшие. */
fun isAhead(moment: String?): Boolean =
    moment?.let { runCatching { Instant.parse(it) > Clock.System.now() }.getOrDefault(false) } ?: false

/** Ещё не завершилось: начало +45 мин ещё не в прошлом. */
fun notFinished(startsAt: String?): Boolean =
    startsAt?.let {
        // A start at 10:00 stays unfinished until 10:45. An unparsable start counts as finished.
        runCatching { Instant.parse(it) + 45.minutes > Clock.System.now() }.getOrDefault(false)
    } ?: false

/** Пересчитать счётчики сессии в обзоре тренера по её деталям. */
fun CoachState.withCountsFrom(details: SessionDetails): CoachState {
    // Cancelled entries are dropped first, so they count neither as active nor as attended.
    val roster = details.roster.filter { it.status != "canceled" }
    val attended =
        roster.count { it.status == "attended" || it.status == "late" || it.status == "missed" }
    fun List<Session>.patched() = map { s ->
        if (s.id == details.session.id) {
            s.copy(activeCount = roster.size, attendedCount = attended)
        } else {
            s
        }
    }
    return copy(
        sessions = sessions.patched(),
        upcoming = upcoming.patched(),
        daySessions = daySessions.patched(),
    )
}

/**
 * Returns the first match, searching sessions, then upcoming, then daySessions.
 */
fun CoachState.sessionById(id: String?): Session? =
    if (id == null) null else (sessions + upcoming + daySessions).find { it.id == id }

/** Оформление карточки тренера: отступы, скруглённый фон и рамка. */
fun Modifier.coachCard(): Modifier =
    fillMaxWidth()
        .padding(horizontal = PoolScreenPadding, vertical = 5.dp)
        .clip(cardShape)
        .background(PoolCard)
        .border(1.dp, PoolCardLine, cardShape)
