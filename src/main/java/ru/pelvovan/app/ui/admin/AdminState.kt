package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.FirstMonthFacts
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.LanesShortDetails
import ru.pelvovan.app.data.remote.Me
import ru.pelvovan.app.data.remote.MissingRow
import ru.pelvovan.app.data.remote.PasswordResetResponse
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.data.remote.StartDateFacts
import ru.pelvovan.app.data.remote.SubscriptionPrice
import ru.pelvovan.app.data.remote.Summary
import ru.pelvovan.app.data.remote.TwinPair

/**
 * Holds the whole admin screen as one immutable snapshot. A fresh instance starts with loading set
 * to true and every list empty. The properties declared in the body are recomputed from the stored
 * fields on each read and are not part of equals, hashCode or copy, so changing summary through
 * copy is enough to update every count. An empty clients or missing list only means "none" once
 * clientsLoaded or missingLoaded is true.
 */
internal data class AdminState(
    val loading: Boolean = true,
    val summary: Summary? = null,
    val pending: List<Certificate> = emptyList(),
    /** Pool requests waiting in the inbox; counted in [inboxCount]. */
    val requests: List<PoolRequest> = emptyList(),
    /**
     * Returned requests. This is kept separate from [requests] and is not counted in
     * [inboxCount].
     */
    val returned: List<PoolRequest> = emptyList(),
    val clients: List<ClientRow> = emptyList(),
    /** The full client list. */
    val allClients: List<ClientRow> = emptyList(),
    /** Whether the client list has been loaded. */
    val clientsLoaded: Boolean = false,
    /** Client search query. */
    val query: String = "",
    /** New client form. */
    val form: NewClientForm? = null,
    /** Draft for creating a group. */
    val newGroup: NewGroupForm? = null,
    /** Coaches available for selection. */
    val coaches: List<StaffMember> = emptyList(),
    val groups: List<Group> = emptyList(),
    /** Group whose card is open. */
    val openGroup: Group? = null,
    /** Lane shortage details for [lanesAskGroup]. */
    val lanesAsk: LanesShortDetails? = null,
    val lanesAskGroup: Group? = null,
    /** Roster of the open group card. */
    val members: List<GroupMember> = emptyList(),
    val membersLoading: Boolean = false,
    val membersFailed: Boolean = false,
    /** Member whose payment is being handled; `null` when none. */
    val paying: GroupMember? = null,
    /** Open athlete card. */
    val card: AthleteCard? = null,
    val cardLoading: Boolean = false,
    /**
     * Document opened for preview. `null` means no document is open.
     */
    val viewing: ViewedFile? = null,
    /** All staff members. */
    val staff: List<StaffMember> = emptyList(),
    val missing: List<MissingRow> = emptyList(),
    /**
     * Whether [missing] has been loaded. Before the first load an empty list does not mean
     * that nobody is missing.
     */
    val missingLoaded: Boolean = false,
    /** Rows confirmed or cancelled locally. */
    val decidedNow: List<DecidedRow> = emptyList(),
    /** Subscription sale dialog state. */
    val sellOpen: Boolean = false,
    val sellPrice: SubscriptionPrice? = null,
    val sellPriceLoading: Boolean = false,
    val selling: Boolean = false,
    /** Sale that overlaps an existing subscription. */
    val overlap: OverlapSale? = null,
    /** Subscription sold from the sale dialog. */
    val sold: SoldSubscription? = null,
    val archiveMode: Boolean = false,
    val archiveQuery: String = "",
    val archiveCerts: List<StaffCertificate> = emptyList(),
    val archiveRequests: List<PoolRequest> = emptyList(),
    val archiveLoading: Boolean = false,
    val archiveFailed: Boolean = false,
    /** Cell recount dialog; `null` when closed. */
    val recountCells: RecountCells? = null,
    /** Reopening a cancelled lesson. */
    val reopen: ReopenAsk? = null,
    /** Status filter of the queue, `pending` by default. */
    val queueStatus: String = "pending",
    /** Kind filter of the queue, `all` by default. */
    val queueKind: String = "all",
    val queueQuery: String = "",
    /** Unread count. */
    val unread: Int = 0,
    /**
     * Export result. `null` means no export is open.
     */
    val export: ViewedFile? = null,
    /** Age conflict dialog state. */
    val ageConflict: AgeConflict? = null,
    /** Current user's profile. */
    val me: Me? = null,
    /** Issued temporary password; `null` means the dialog is closed. */
    val tempPassword: PasswordResetResponse? = null,
    /** Password reset is in progress. */
    val resettingPassword: Boolean = false,
    /** Login phone change is in progress. */
    val changingLoginPhone: Boolean = false,
    val loginPhoneError: String? = null,
    /** Revealed login password. */
    val loginPassword: LoginPassword? = null,
    /** First-month approval dialog. */
    val firstMonth: FirstMonthAsk? = null,
    /** First-month facts for the open client card. */
    val cardFirstMonth: FirstMonthFacts? = null,
    /** Start-date facts for the open client card. */
    val cardStartDate: StartDateFacts? = null,
    /** Open start-date dialog. */
    val startDateAsk: StartDateFacts? = null,
    val startDateBusy: Boolean = false,
    val startDateError: String? = null,
    /** Failed first-month operation. */
    val firstMonthFailed: FirstMonthFailed? = null,
    /** Approval rejected by an old server, kept for a retry. */
    val firstMonthOldServer: FirstMonthTarget.Approve? = null,
    /** Duplicate-client candidates. */
    val twinRetry: TwinRetry? = null,
    val twinPairs: List<TwinPair>? = null,
    val twinPairsLoading: Boolean = false,
    /** Profiles waiting for administrator confirmation. */
    val pendingProfiles: Int = 0,
    val message: String? = null,
    val error: String? = null,
) {
    /** Requests, pending certificates and waiting questions together. */
    val inboxCount: Int get() = requests.size + pending.size + questionsWaiting

    // A missing summary or missing docs reads as 0, so before the summary loads every badge built
    // from these getters shows zero rather than failing. This count is added into both inboxCount
    // and chatsWaiting, so one waiting question raises both badges. For example, 2 requests, 1
    // pending certificate and 3 waiting questions give an inboxCount of 6.
    val questionsWaiting: Int get() = summary?.docs?.questionsWaiting ?: 0
    // Staff chats count only toward chatsWaiting, never toward inboxCount. For example, 3
    // questions, 2 staff chats, a teamUnread of 5 (counted as 1) and 4 unread groups give a
    // chatsWaiting of 10.
    val staffWaiting: Int get() = summary?.docs?.staffWaiting ?: 0

    /** Unread in the team chat. */
    val teamUnread: Int get() = summary?.docs?.teamUnread ?: 0

    /**
     * Waiting questions and staff chats, the team chat counted as one, plus unread groups.
     */
    val chatsWaiting: Int get() =
        questionsWaiting + staffWaiting + (if (teamUnread > 0) 1 else 0) + groupsUnread

    /** How many own groups the administrator has. */
    val ownGroups: Int get() = summary?.docs?.ownGroups ?: 0

    /** How many of the admin's groups carry unread. */
    val groupsUnread: Int get() = summary?.docs?.groupsUnread ?: 0
}
