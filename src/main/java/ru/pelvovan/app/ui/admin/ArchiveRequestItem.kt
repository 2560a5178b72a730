package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.data.remote.PoolRequest

/**
 * Lazy-list item for a decided request in the archive tab.
 *
 * The row action depends on the request: an unapproved removal or coach
 * request opens its confirmation, an unapproved first-month request is
 * sent to the view model, anything else opens the status change. Requests
 * that can't be changed get no action.
 */
class ArchiveRequestItem(
    private val items: List<PoolRequest>,
    private val viewModel: AdminViewModel,
    private val approvingRemoval: MutableState<PoolRequest?>,
    private val approvingCoach: MutableState<PoolRequest?>,
    private val changing: MutableState<Any?>,
    private val documentsFor: MutableState<String?>,
    private val returning: MutableState<PoolRequest?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val request = items[index]
        val athleteName = documentsAthlete(request)
        // Branch order matters. A non-approved request that is both a removal and by a coach, or
        // asks for the first month, opens the removal confirmation. Approved requests always fall
        // through to the status change.
        val approve: (() -> Unit)? = when {
            // A null action is passed to ArchiveRow, so the row offers nothing to tap.
            !changeable(request) -> null
            request.status != "approved" && REMOVAL_APPROVALS.contains(request.kind) ->
                remember(request) { { approvingRemoval.value = request } }
            request.status != "approved" && request.byCoach ->
                remember(request) { { approvingCoach.value = request } }
            request.status != "approved" && request.asksFirstMonth ->
                remember(viewModel, request) { { viewModel.approveRequestReturnToFirstMonth(request) } }
            else ->
                remember(request) { { changing.value = request } }
        }
        val title = request.who
        // Empty parts are dropped so no dangling separators are left.
        val subtitle = listOfNotNull(
            requestFullTitle(request),
            request.groupName,
            request.authorName ?: request.authorPhone?.let { formatPhone(it) },
            request.addedBy?.takeIf { request.byCoach },
        ).joinToString(" · ")
        // Absence requests use their own archive status and note, not the approved/rejected pair.
        val resolutionLabel = if (request.kind == "absence") {
            absenceArchiveStatus(request)
        } else if (request.status == "approved") {
            "одобрено"
        } else {
            "отклонено"
        }
        val isApproved = request.status == "approved"
        val noteLabel = if (request.kind == "absence") absenceArchiveNote(request) else request.reviewNote
        // Documents section only for returnable rejections or rows with an athlete to show.
        val documents: (@Composable () -> Unit)? =
            if (request.returnable && request.status == "rejected" || athleteName != null) {
                { ArchiveDocumentsContent(athleteName, request, documentsFor, returning) }
            } else {
                null
            }
        ArchiveRow(
            title,
            subtitle,
            resolutionLabel,
            isApproved,
            noteLabel,
            approve,
            documents,
        )
    }
}
