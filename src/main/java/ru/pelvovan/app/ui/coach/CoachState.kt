/*
 * An immutable snapshot of everything the coach screens show: schedule, day view, journal and
 * register, groups, substitutions, media, the client, staff, team and peer chats, and absence
 * reports. Every field has a default, so an empty instance is the starting state, and changes are
 * made by copying with new values. Loading and failure flags sit beside the data they describe,
 * and the sets keyed by group id track per-group member loads. The badge and inbox counters at the
 * bottom are computed from these fields on each read and are not stored.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.local.PendingMark
import ru.pelvovan.app.data.remote.AbsenceFlag
import ru.pelvovan.app.data.remote.CalendarEvent
import ru.pelvovan.app.data.remote.ChatCoachRow
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.ChatPeerMessage
import ru.pelvovan.app.data.remote.ChatPeerRow
import ru.pelvovan.app.data.remote.CoachAbsenceReport
import ru.pelvovan.app.data.remote.CoachWarning
import ru.pelvovan.app.data.remote.FreeCoach
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.LaneDayBooking
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.RegisterResponse
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails
import ru.pelvovan.app.data.remote.Substitution
import ru.pelvovan.app.ui.common.TeamRoom

/**
 * Defaults mark the state as loading with no data. absenceReady starts true while every other
 * loading or refreshing flag starts false. registerMonth starts as the first seven characters of
 * the string returned by today().
 */
data class CoachState(
    val loading: Boolean = true,
    val sessions: List<Session> = emptyList(),
    val upcoming: List<Session> = emptyList(),
    val upcomingCalendar: List<CalendarEvent> = emptyList(),
    val dayCalendar: List<CalendarEvent> = emptyList(),
    val upcomingLanes: List<LaneDayBooking> = emptyList(),
    val dayLanes: List<LaneDayBooking> = emptyList(),
    val scheduleDay: String? = null,
    val daySessions: List<Session> = emptyList(),
    val refreshingDay: Boolean = false,
    val dayFailed: Boolean = false,
    val details: SessionDetails? = null,
    val warnings: List<CoachWarning> = emptyList(),
    val myGroups: List<Group> = emptyList(),
    val groupMembers: Map<String, List<GroupMember>> = emptyMap(),
    val membersLoading: Set<String> = emptySet(),
    val membersFailed: Set<String> = emptySet(),
    val payMonth: String? = null,
    val reminding: Boolean = false,
    val reminded: Set<String> = emptySet(),
    val register: RegisterResponse? = null,
    val pendingMarks: List<PendingMark> = emptyList(),
    val marksOffline: Boolean = false,
    val shiftSavedAt: String? = null,
    val detailsSavedAt: String? = null,
    val lostMarks: List<String> = emptyList(),
    val registerMonth: String = today().take(7),
    val journalGroupId: String? = null,
    val myGroupsOpen: Boolean = false,
    val subScreenTab: String? = null,
    val journalTab: String? = null,
    val refreshingRegister: Boolean = false,
    val registerFailed: Boolean = false,
    val refreshingDetails: Boolean = false,
    val refreshingGroups: Boolean = false,
    val groupsFailed: Boolean = false,
    val refreshingUpcoming: Boolean = false,
    val refreshingSubstitutions: Boolean = false,
    val substitutions: List<Substitution> = emptyList(),
    val freeCoaches: List<FreeCoach> = emptyList(),
    val freeCoachesLoading: Boolean = false,
    val myId: String? = null,
    val mediaFeed: Map<String, List<MediaPost>> = emptyMap(),
    val mediaJobs: Map<String, MediaJob> = emptyMap(),
    val mediaSend: MediaSendState? = null,
    val mediaPreparing: Boolean = false,
    val chats: List<ChatCoachRow> = emptyList(),
    val chatsWaiting: Int = 0,
    val staffUnread: Int = 0,
    val teamUnread: Int = 0,
    val peerUnread: Int = 0,
    val refreshingChats: Boolean = false,
    val chatsFailed: Boolean = false,
    val chatsError: String? = null,
    val chatOpen: ChatCoachRow? = null,
    val chatMessages: List<ChatMessage> = emptyList(),
    val chatLoading: Boolean = false,
    val chatFailed: Boolean = false,
    val chatCleared: Boolean = false,
    val chatError: String? = null,
    val chatSending: Boolean = false,
    val chatSent: Boolean = false,
    val staffOpen: Boolean = false,
    val staffMessages: List<ChatMessage> = emptyList(),
    val staffImages: Map<String, ImageBitmap> = emptyMap(),
    val staffWaiting: Int = 0,
    val staffLoading: Boolean = false,
    val staffFailed: Boolean = false,
    val staffCleared: Boolean = false,
    val staffError: String? = null,
    val staffSending: Boolean = false,
    val staffSent: Boolean = false,
    val team: TeamRoom = TeamRoom(),
    val chatSessionId: String? = null,
    val peers: List<ChatPeerRow> = emptyList(),
    val peersLoading: Boolean = false,
    val peersFailed: Boolean = false,
    val peersError: String? = null,
    val peerOpen: ChatPeerRow? = null,
    val peerMessages: List<ChatPeerMessage> = emptyList(),
    val peerLoading: Boolean = false,
    val peerFailed: Boolean = false,
    val peerError: String? = null,
    val peerSending: Boolean = false,
    val peerSent: Boolean = false,
    val absence: Map<String, AbsenceFlag> = emptyMap(),
    val absenceReports: List<CoachAbsenceReport> = emptyList(),
    val absenceLoading: Boolean = false,
    val absenceFailed: Boolean = false,
    val absenceReady: Boolean = true,
    val message: String? = null,
    val error: String? = null,
) {
    // Keeps sessions not marked "canceled" where fewer attendees are marked than booked, ordered
    // by startsAt ascending. For example, booked 8 and marked 5 is kept, while booked 8 and marked
    // 8 is dropped. The filter and sort run again on every read, including each time inboxCount is
    // read.
    val unmarkedSessions: List<Session>
        get() = sessions.filter { it.status != "canceled" && it.marked < it.booked }
            .sortedBy { it.startsAt }

    // Keeps substitutions with status "pending" addressed to this coach. While myId is null, a
    // substitution matches only if its toCoachId also equals null.
    val myPendingSubstitutions: List<Substitution>
        get() = substitutions.filter { it.status == "pending" && it.toCoachId == myId }

    // The inbox total is built from the two derived lists above plus the waiting-chat count and
    // the warnings.
    val inboxCount: Int
        get() {
            // While the first load is running and neither sessions nor substitutions have arrived,
            // the total is 0. This holds even if chatsWaiting or warnings are already non-zero.
            if (loading && sessions.isEmpty() && substitutions.isEmpty()) return 0
            // Each part is counted in full. For example, 2 unmarked sessions, 1 pending
            // substitution, 3 waiting chats and 0 warnings give 6.
            return unmarkedSessions.size + myPendingSubstitutions.size + chatsWaiting + warnings.size
        }

    // The staff chat adds at most 1, however many of its messages are unread. For example,
    // chatsWaiting 2, staffUnread 4, teamUnread 3 and peerUnread 2 give 2 + 1 + (1 + 2) = 6.
    val chatsBadge: Int
        get() = chatsWaiting + (if (staffUnread > 0) 1 else 0) + coachesUnread

    // The team room adds at most 1 however many of its messages are unread, while peerUnread is
    // added in full.
    val coachesUnread: Int
        get() = (if (teamUnread > 0) 1 else 0) + peerUnread

    // Counts the absence flags whose needsReport is true. The map keys play no part in the count.
    val absenceToDo: Int get() = absence.values.count { it.needsReport }
}
