package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.pelvovan.app.core.design.InboxRow
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone

/**
 * A row of the request list: who and what kind, then group, review and author details,
 * and the review note if there is one.
 */
class RequestInboxItem(
    private val items: List<ru.pelvovan.app.data.remote.PoolRequest>,
    private val documentsFor: MutableState<ru.pelvovan.app.data.remote.PoolRequest?>,
    private val rejectingRequest: MutableState<ru.pelvovan.app.data.remote.PoolRequest?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        idx: Int,
    ) {
        // idx must lie within items, since the request is read by index.
        val r = items[idx]

        // Null subtitle parts are dropped, so " · " appears only between present ones. The group
        // part is always present, with fixed text when no group is set. Blank reviewer names and
        // blank notes are dropped as well.
        InboxRow(
            status = RowStatus.Info,
            title =
                buildString {
                    // For example, who "A" and short kind "B" give "A · B".
                    append(r.who)
                    append(" · ")
                    append(kindShort(r.kind))
                },
            subtitle =
                listOfNotNull(
                    r.groupName?.let { "«$it»" } ?: "группа не выбрана",
                    r.reviewedAt?.let { "вернули ${formatDate(it)}" },
                    r.reviewedByName?.takeIf { it.isNotBlank() },
                    // Who added it is shown only for requests a coach added.
                    r.addedBy?.takeIf { r.byCoach },
                    r.authorPhone?.formatPhone(),
                ).joinToString(" · "),
            note =
                r.reviewNote?.takeIf { it.isNotBlank() }?.let { "«$it»" },
        ) {
            // The document actions get only the request id and the shared states, not the whole
            // request.
            DocsSlice(
                r.id,
                documentsFor,
                rejectingRequest,
            )
        }
    }
}
