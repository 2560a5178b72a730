/*
 * Immutable snapshot of everything the client screen shows: loaded lists, per-item busy flags,
 * open dialogs and forms, and one-off messages. Its defaults describe the first frame, with
 * loading true and every list empty. Being a data class, a new state is made with copy, changing
 * only the fields that moved. The getters at the end derive values from the stored fields on every
 * read; nothing they compute is cached.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.AwardsResponse
import ru.pelvovan.app.data.remote.CertEstimate
import ru.pelvovan.app.data.remote.ChatBranch
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.EventItem
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GuardianInviteCreated
import ru.pelvovan.app.data.remote.GuardiansResponse
import ru.pelvovan.app.data.remote.HallTitle
import ru.pelvovan.app.data.remote.HistoryVisit
import ru.pelvovan.app.data.remote.MakeupSlot
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.NotificationItem
import ru.pelvovan.app.data.remote.PapersResponse
import ru.pelvovan.app.data.remote.PendingReview
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.ReceiptItem
import ru.pelvovan.app.data.remote.Visit

/**
 * For eventCovers and mediaThumbs, a key mapped to null differs from a missing key, since the
 * map's value type allows null. The busy sets hold ids, so several items can be in flight at once.
 * The default chatKind "office" together with a null chatAthleteId is the pair that chatOpenBranch
 * looks up.
 */
data class ClientState(
    val loading: Boolean = true,
    val athletes: List<Athlete> = emptyList(),
    val visits: List<Visit> = emptyList(),
    val warnBusy: Set<String> = emptySet(),
    val groups: List<Group> = emptyList(),
    val info: Map<String, AthleteInfo> = emptyMap(),
    val receiptsOfFamily: List<ReceiptItem>? = null,
    val makeupSlots: List<MakeupSlot> = emptyList(),
    val makeupBooking: Boolean = false,
    val selected: Athlete? = null,
    val pendingReviews: List<PendingReview> = emptyList(),
    val requests: List<PoolRequest> = emptyList(),
    val transferGroups: List<Group> = emptyList(),
    val loadingTransfer: Boolean = false,
    val rejoin: RejoinForm? = null,
    val events: List<EventItem> = emptyList(),
    val eventCovers: Map<String, ImageBitmap?> = emptyMap(),
    val eventsLoading: Boolean = false,
    val chat: List<ChatMessage> = emptyList(),
    val chatImages: Map<String, ImageBitmap> = emptyMap(),
    val chatBranches: List<ChatBranch> = emptyList(),
    val chatBranchesLoading: Boolean = false,
    val chatBranchesError: String? = null,
    val chatKind: String = "office",
    val chatAthleteId: String? = null,
    val chatFeed: List<ChatMessage> = emptyList(),
    val chatFeedLoading: Boolean = false,
    val chatFeedError: String? = null,
    val chatFeedCleared: Boolean = false,
    val chatSending: Boolean = false,
    val chatSent: Boolean = false,
    val chatAckBusy: Set<String> = emptySet(),
    val awards: AwardsResponse? = null,
    val awardsLoading: Boolean = false,
    val awardsFailed: Boolean = false,
    val history: List<HistoryVisit> = emptyList(),
    val notifications: List<NotificationItem> = emptyList(),
    val notificationsLoading: Boolean = false,
    val certEstimate: CertEstimate? = null,
    val hall: List<HallTitle> = emptyList(),
    val viewing: ViewedFile? = null,
    val signup: SignupForm? = null,
    val fix: FixForm? = null,
    val documents: DocumentsForm? = null,
    val documentsFailed: Boolean = false,
    val papers: Map<String, PapersResponse> = emptyMap(),
    val paperSending: String? = null,
    val refreshFailed: Boolean = false,
    val busy: Boolean = false,
    val sendingFile: Boolean = false,
    val fileSent: Boolean = false,
    val askSent: Boolean = false,
    val media: List<MediaPost> = emptyList(),
    val mediaLoading: Boolean = false,
    val mediaFailed: Boolean = false,
    val mediaThumbs: Map<String, ImageBitmap?> = emptyMap(),
    val mediaHiding: Set<String> = emptySet(),
    val mediaOpen: Boolean = false,
    val playing: MediaPlayback? = null,
    val viewingPostId: String? = null,
    val mediaSaving: Boolean = false,
    val photoConsentAsk: List<Athlete>? = null,
    val photoConsentBusy: Boolean = false,
    val guardians: GuardiansResponse? = null,
    val guardianLinks: Map<String, GuardianInviteCreated> = emptyMap(),
    val guardianLinkShown: GuardianInviteCreated? = null,
    val guardianBusy: Boolean = false,
    val askAccessFor: AccessAsk? = null,
    val message: String? = null,
    val error: String? = null,
) {
    // Both a null athlete and an id absent from info make the lookup return null, so callers get a
    // fresh default AthleteInfo. That default is never stored back into info.
    fun infoOf(athlete: Athlete?): AthleteInfo = info[athlete?.id] ?: AthleteInfo()

    // A non-null receiptsOfFamily wins even when it is an empty list. Only null falls back to
    // familyReceiptsFrom, which is rerun on every read, including each read made by disputedIds.
    val familyReceipts: List<ReceiptItem>
        get() = receiptsOfFamily ?: familyReceiptsFrom(athletes, info)

    // Both kind and athleteId must be equal, so a null chatAthleteId matches only branches whose
    // athleteId is also null. If several branches match, the first in list order is used. The
    // result is null until chatBranches holds a match.
    val chatOpenBranch: ChatBranch?
        get() = chatBranches.firstOrNull { it.kind == chatKind && it.athleteId == chatAthleteId }

    // Reads today() on every access, so the same state can give a different count after the date
    // changes. Items of kind Recalc are listed by inboxItems but are left out of the count.
    val inboxCount: Int
        get() = inboxItems(this, today()).count { it.kind != InboxKind.Recalc }

    // Receipts whose dispute is still waiting for the administrator: matched by athlete and period.
    val disputedIds: Set<String>
        get() = familyReceipts.filter { r ->
            requests.any { it.kind == "receipt_dispute" && it.status == "pending" && it.athleteId == r.athleteId && it.payload?.period == r.period }
        }.mapTo(mutableSetOf()) { it.id }
}
