package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.Composable
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.CoachWarning
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.Substitution
import ru.pelvovan.app.ui.admin.laneWord
import ru.pelvovan.app.ui.common.LaneBookingHost
import ru.pelvovan.app.ui.common.LaneBookingsViewModel

// ============================================================ Собрать ленту

/**
 * Что не доведено до конца или ждёт ответа тренера: неотмеченные тренировки,
 * просьбы о подмене, вопросы родителей и предупреждения о пропусках.
 */
@Composable
private fun coachDeeds(
    state: CoachState,
    model: CoachViewModel,
    onDeclineSub: (Substitution) -> Unit,
    onRemoveWarning: (CoachWarning) -> Unit,
    onOpenChats: () -> Unit,
): List<CoachDeed> {
    val deeds = ArrayList<CoachDeed>()

    state.unmarkedSessions.forEach { session ->
        val still = if (session.marked > 0) session.booked - session.marked else session.booked
        // A session today shows only its start time; other days get the day title in front.
        val stamp = coachDayTitle(session.date, session.startsAt).let { day ->
            if (day == "сегодня") formatTime(session.startsAt) else "$day, ${formatTime(session.startsAt)}"
        }
        // Parts are joined with " · "; with no lane, warnings or marks the subtitle becomes null.
        val subtitle = buildList {
            // A missing span is treated as one lane.
            session.lane?.let { add(laneWord(it, session.span ?: 1)) }
            if (session.warned > 0) add("предупредили о пропуске: ${session.warned}")
            if (session.marked > 0) add("отмечено ${session.marked} из ${session.booked}")
        }.joinToString(" · ").takeIf { it.isNotBlank() }

        // A partly marked session gets Wait and a secondary button; an untouched one gets Crit and
        // the primary button.
        deeds += CoachDeed(
            status = if (session.marked > 0) RowStatus.Wait else RowStatus.Crit,
            title = "$stamp · ${session.groupName}: отметить ${plural(still, "человека", "человека", "человек")}",
            subtitle = subtitle,
            note = null,
            actions = {
                PoolButton(
                    "Открыть ведомость",
                    { model.openSession(session.id, "inbox") },
                    variant = if (session.marked > 0) PoolButtonVariant.Secondary else PoolButtonVariant.Primary,
                    small = true,
                )
            },
        )
    }

    state.myPendingSubstitutions.forEach { sub ->
        deeds += CoachDeed(
            status = RowStatus.Wait,
            title = "${sub.fromCoach} просит подменить",
            subtitle = substitutionWhen(state, sub),
            note = sub.note?.takeIf { it.isNotBlank() }?.let { "«$it»" },
            actions = {
                PoolButton("Принять", { model.acceptSubstitution(sub.id) }, small = true)
                PoolButton("Отказаться", { onDeclineSub(sub) }, variant = PoolButtonVariant.Ghost, small = true)
            },
        )
    }

    // All waiting chats share one row, shown only when the count is positive.
    if (state.chatsWaiting > 0) {
        deeds += CoachDeed(
            status = RowStatus.Wait,
            title = "${plural(state.chatsWaiting, "вопрос", "вопроса", "вопросов")} от родителей",
            subtitle = "Ответ уходит прямо родителю. Деньги и справки можно передать администратору.",
            note = null,
            actions = { PoolButton("Открыть чаты", onOpenChats, small = true) },
        )
    }

    state.warnings.forEach { warn ->
        deeds += CoachDeed(
            status = RowStatus.Info,
            title = warn.text,
            subtitle = if (warn.late) "Когда придёт — отметьте «Был»." else "Ждать не нужно — в ведомости уже стоит «Не был».",
            note = null,
            actions = {
                PoolButton(
                    "Удалить",
                    { onRemoveWarning(warn) },
                    variant = PoolButtonVariant.Ghost,
                    danger = true,
                    small = true,
                )
            },
        )
    }

    return deeds
}

/** «когда» подмены, которую тренера просят взять: конкретная тренировка или период. */
fun substitutionWhen(state: CoachState, sub: Substitution): String {
    // A session found in the state takes priority over the stored dates.
    sessionById(state, sub.sessionId)?.let { session ->
        val day = coachDayTitle(session.date, session.startsAt)
            .replaceFirstChar { it.uppercase() }
        return "$day, ${formatTime(session.startsAt)} · ${session.groupName}"
    }
    // The session id is set but that session is not in the state, so only a generic label is
    // possible.
    if (sub.sessionId != null) return "одна тренировка"
    val period = listOfNotNull(sub.fromDate, sub.toDate).map { formatDate(it) }
    // A range needs both dates; with one or none the generic period text is used.
    val range = if (period.size == 2) "с ${period[0]} по ${period[1]}" else "тренировки за период"
    // The count is appended only when it is positive.
    val count = if (sub.sessions > 0) " · тренировок: ${sub.sessions}" else ""
    return range + count
}

// ============================================================ Свои группы

/** Расписание своих групп внутри хоста бронирования дорожек. */
@Composable
fun CoachGroupsScreen(
    viewModel: CoachViewModel,
    bookings: LaneBookingsViewModel,
    onBack: (() -> Unit)? = null,
) {
    LaneBookingHost(bookings) {
        CoachScheduleBody(viewModel, bookings, onBack)
    }
}
