/*
 * Renders one row of a lazy list of group members by building the row's callbacks and passing them
 * to MemberRow. Each action object is remembered per member (the first also per view model), so
 * recompositions of the same row reuse it and the shared writingTo and expelling states can be set
 * from the row.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.GroupMember

class GroupMembersItemContent(
    private val items: List<GroupMember>,
    private val viewModel: AdminViewModel,
    private val writingTo: MutableState<GroupMember?>,
    private val expelling: MutableState<GroupMember?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val member = items[index]
        val onWrite = remember(viewModel, member) { MemberViewModelAction(viewModel, member) }
        val onWritingTo = remember(member) { MemberWriteAction(member, writingTo) }
        val onExpel = remember(member) { MemberExpelAction(member, expelling) }
        MemberRow(member, onWrite, onWritingTo, onExpel)
    }
}
