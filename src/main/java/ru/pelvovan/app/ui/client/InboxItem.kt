package ru.pelvovan.app.ui.client

import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.GuardianAccessRequest
import ru.pelvovan.app.data.remote.PendingReview
import ru.pelvovan.app.data.remote.RecalcOffer
import ru.pelvovan.app.data.remote.ReceiptItem

/**
 * One row of the client inbox, identified by [key].
 */
internal data class InboxItem(
    val key: String,
    val kind: InboxKind,
    val status: RowStatus,
    val title: String,
    val body: String? = null,
    /** Optional quoted block shown with the row. */
    val quote: String? = null,
    /** Marks the row as urgent. */
    val urgent: Boolean = false,
    val athlete: Athlete? = null,
    /** The receipt this row is about, if any. */
    val receipt: ReceiptItem? = null,
    val disputed: Boolean = false,
    val review: PendingReview? = null,
    val offer: RecalcOffer? = null,
    /** The guardian access request this row is about, if any. */
    val guardianRequest: GuardianAccessRequest? = null,
)
