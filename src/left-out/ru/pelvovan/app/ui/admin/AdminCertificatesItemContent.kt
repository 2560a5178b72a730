/*
 * Renders one row of the admin certificates queue by taking the item at the given index as a
 * PoolRequest and choosing a layout from its kind. Each row derives its labels, flags and optional
 * actions from the request's fields. Click handlers are created as small action objects and cached
 * with remember, keyed on the values they capture, so a recomposition with an equal request reuses
 * them. The MutableState holders are only handed on to those action objects; the row itself never
 * reads them.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.data.remote.PoolRequest

/**
 * One row of the admin certificates queue. Absence requests get their own row,
 * every other kind goes through [QueueRow].
 */
class AdminCertificatesItemContent(
    private val items: List<Any?>,
    private val viewModel: AdminViewModel,
    private val absenceAsk: androidx.compose.runtime.MutableState<*>,
    private val absenceWriteError: androidx.compose.runtime.MutableState<*>,
    private val absenceWrite: androidx.compose.runtime.MutableState<*>,
    private val returningLessons: androidx.compose.runtime.MutableState<*>,
    private val returning: androidx.compose.runtime.MutableState<*>,
    private val closingDispute: androidx.compose.runtime.MutableState<*>,
    private val documentsFor: androidx.compose.runtime.MutableState<*>,
    private val cardOpened: androidx.compose.runtime.MutableState<*>,
    private val fileHint: androidx.compose.runtime.MutableState<*>,
    private val viewingCert: androidx.compose.runtime.MutableState<*>,
    private val twinAsk: androidx.compose.runtime.MutableState<*>,
    private val approvingCoach: androidx.compose.runtime.MutableState<*>,
    private val disputing: androidx.compose.runtime.MutableState<*>,
    private val approvingRemoval: androidx.compose.runtime.MutableState<*>,
    private val rejectingRequest: androidx.compose.runtime.MutableState<*>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        // Every item in the list must be a PoolRequest, because any other value, null included,
        // makes this cast throw.
        val request = items[index] as PoolRequest
            if (request.kind == "absence") {
                // These remember calls have no keys, so each handler is built once for this row's
                // slot and keeps its first state holders. That works because neither handler
                // captures the request.
                val onAbsenceOpen = androidx.compose.runtime.remember { AbsenceAskHandler(absenceAsk) }
                val onAbsenceWriteError = androidx.compose.runtime.remember { AbsenceWriteErrorHandler(absenceWriteError, absenceWrite) }
                AbsenceQueueRow(request, onAbsenceOpen, onAbsenceWriteError)
            } else {
                // The row counts as opened when there is no attachment to view, or when the
                // attachment id is already in the view model's seen files. For example, a null
                // attachmentId gives opened true, so approving is enabled without a preview.
                val opened = request.attachmentId == null ||
                    request.attachmentId in viewModel.seenFiles
                // Only the "payment" and "receipt_dispute" kinds get the receipt-specific view
                // label.
                val receiptKind = request.kind == "payment" || request.kind == "receipt_dispute"
                // Contact joins the non-blank author name and the formatted phone with " · ", and
                // becomes null when both are missing. Added-by and the family hint are shown only
                // for coach-made requests; otherwise the hint falls back to repliedLine. Twins
                // become an empty list unless hasTwins is set.
                QueueRow(
                    status = RowStatus.Wait,
                    title = "${request.who} · ${kindShort(request.kind)}",
                    body = requestDetails(request),
                    contact = listOfNotNull(
                        request.authorName?.ifBlank { null },
                        request.authorPhone?.let { formatPhone(it) },
                    ).joinToString(" · ")
                        .takeIf { it.isNotBlank() },
                    quoted = request.comment?.takeIf { it.isNotBlank() }?.let { "«$it»" },
                    previewable = request.attachmentId != null,
                    seen = opened,
                    busy = false,
                    approveEnabled = request.attachmentId == null || opened,
                    viewLabel = if (receiptKind) "Посмотреть чек" else "Посмотреть",
                    warning = yearWarning(request),
                    addedBy = request.addedBy.takeIf { request.byCoach },
                    familyHint = request.familyHint?.takeIf { request.byCoach }
                        ?.text ?: repliedLine(request),
                    twins = request.twins.takeIf { request.hasTwins }.orEmpty(),
                    onOpenCard = androidx.compose.runtime.remember(viewModel) { CardOpenedAction(viewModel, cardOpened) },
                    onView = androidx.compose.runtime.remember(request, receiptKind, viewModel) { FileHintAction(request, receiptKind, viewModel, fileHint, viewingCert) },
                    onOtherFans = androidx.compose.runtime.remember(request, viewModel) { TwinAction(request, viewModel, twinAsk, approvingCoach, disputing, approvingRemoval) },
                    onDiscard = androidx.compose.runtime.remember(request) { RejectAction(request, rejectingRequest) },
                    approveLabel = if (request.kind == "receipt_dispute") "Согласиться" else "Одобрить",
                    extraAction = if (request.kind == "receipt_dispute" && request.athleteId != null) {
                        "Вернуть тренировки" to androidx.compose.runtime.remember(request) { ReturnLessonsAction(request, returningLessons) }
                    } else null,
                    correcting = request.returnable.takeIf { it }?.let {
                        // takeIf on the returnable Boolean yields null when it is false, so the
                        // correcting action is only offered for returnable requests.
                        androidx.compose.runtime.remember(request) { ReturnAction(request, returning) }
                    },
                    onCloseDispute = if (request.kind == "receipt_dispute") {
                        // Closing a dispute is only offered for the "receipt_dispute" kind, where
                        // the approve label also changes to "Согласиться".
                        androidx.compose.runtime.remember(request) { CloseDisputeAction(request, closingDispute) }
                    } else null,
                    onDocuments = documentsAthlete(request)?.let { athlete ->
                        androidx.compose.runtime.remember(athlete) { DocumentsAction(athlete, documentsFor) }
                    },
                )
            }
    }
}
