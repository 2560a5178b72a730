package ru.pelvovan.app.ui.admin.sections

import kotlin.time.Clock
import kotlin.time.Instant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.formatDay
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Session

// Статусные теги тренировки: отменена, идёт сейчас, подмена, накладка, не придут.
private fun sessionTags(s: Session): List<Pair<String, RowStatus>> = buildList {
    // A canceled session is never also tagged live, because the live check only runs when the
    // status is not canceled.
    if (s.status == "canceled") add("отменена" to RowStatus.Crit)
    else if (isLive(s)) add("идёт сейчас" to RowStatus.Wait)
    if (!s.substitutedFrom.isNullOrBlank()) add("подмена" to RowStatus.Wait)
    if (!s.clash.isNullOrBlank()) add("накладка" to RowStatus.Crit)
    if (s.warned > 0) add("не придут: ${s.warned}" to RowStatus.Wait)
}

// Unparsable start/end times count as "not live".
private fun isLive(s: Session): Boolean = runCatching {
    val now = Clock.System.now()
    // Both bounds are inclusive, so a session counts as live at its exact start and end instants.
    now >= Instant.parse(s.startsAt) && now <= Instant.parse(s.endsAt)
}.getOrDefault(false)

private fun dayTitle(iso: String): String {
    // Matching is by plain string equality, so iso must be in the same form today() returns;
    // anything else gets no prefix.
    val prefix = when (iso) {
        today() -> "сегодня · "
        shiftDays(today(), -1) -> "вчера · "
        shiftDays(today(), 1) -> "завтра · "
        else -> ""
    }
    return prefix + formatDay(iso)
}
