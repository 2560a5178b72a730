/*
 * Builds one row of a lazy group list. It reads the group at the given index and pulls that
 * group's media job, sent posts, members and loading flags from the shared UI state. It then hands
 * them to GroupRow together with remembered callbacks, most of which write into the MutableState
 * holders passed to the constructor. Callbacks that act on a group are left null unless the group
 * belongs to the current coach.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember

/**
 * Содержимое элемента списка групп — [GroupRow] с запомненными колбэками.
 * Действия, меняющие группу, скрываются для групп другого тренера.
 */
internal class GroupItemContent(
    private val items: List<Group>,
    private val onAddChild: ((Group) -> Unit)?,
    private val viewModel: CoachViewModel,
    private val stateDelegate: State<CoachUiState>,
    private val openedDelegate: MutableState<String?>,
    private val capacityOfDelegate: MutableState<Group?>,
    private val writingToDelegate: MutableState<Group?>,
    private val parentErrorDelegate: MutableState<String?>,
    private val phoneOfDelegate: MutableState<GroupMember?>,
    private val resetOfDelegate: MutableState<GroupMember?>,
    private val movingDelegate: MutableState<Group?>,
    private val ownGroups: Int,
    private val chatWithDelegate: MutableState<GroupMember?>,
    private val absentOfDelegate: MutableState<Group?>,
    private val revokingDelegate: MutableState<Long?>,
    private val remindOfDelegate: MutableState<Group?>,
    private val remindAllDelegate: MutableState<Group?>,
) {
    /**
     * Must run inside a lazy list item, and index must lie within items, otherwise items[index]
     * throws.
     */
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val g = items[index]
        val target = MediaTarget(g.id, g.name)
        // Only the group whose id equals openedDelegate's value is opened; a null value opens
        // none.
        val opened = openedDelegate.value == g.id
        val job = stateDelegate.value.mediaJobs[target.jobKey]
        // A missing feed entry becomes an empty list, so sentFor always receives a list.
        val posts = stateDelegate.value.mediaFeed[target.feedKey].orEmpty()
        val sent = posts.sentFor(target)
        val preparing = stateDelegate.value.mediaPreparing
        // add is null when onAddChild is null, or when myId is known and differs from coachId; a
        // null myId counts the group as own. Example: myId 5 and coachId 7 give null, so GroupRow
        // gets no add callback.
        val add = onAddChild?.takeIf { stateDelegate.value.myId == null || g.coachId == stateDelegate.value.myId }
        val onAdd = if (add == null) null else remember(add, g) { addChildAction(add, g) }
        // Uses the same rule as add: a null myId or a matching coachId keeps the callback; it does
        // not depend on onAddChild.
        val fillCap = remember(g) { capacityAction(g, capacityOfDelegate) }.takeIf {
            stateDelegate.value.myId == null || g.coachId == stateDelegate.value.myId
        }
        val setWr = remember(g) { writingToAction(g, writingToDelegate) }.takeIf {
            stateDelegate.value.myId == null || g.coachId == stateDelegate.value.myId
        }
        val members = stateDelegate.value.groupMembers[g.id].orEmpty()
        // Unlike the checks above, these need a known myId, so with myId null the phone, reset,
        // move and chat callbacks are all null. This lambda is remembered without keys, so the
        // first instance is kept.
        val phoneAct = remember { phoneAction(parentErrorDelegate, phoneOfDelegate) }
            .takeIf { stateDelegate.value.myId != null && g.coachId == stateDelegate.value.myId }
        val resetAct = remember { resetAction(parentErrorDelegate, resetOfDelegate) }
            .takeIf { stateDelegate.value.myId != null && g.coachId == stateDelegate.value.myId }
        // Also needs ownGroups of at least 2; with ownGroups 1, moveAct stays null even for the
        // coach's own group.
        val moveAct = remember(g) { movingAction(g, movingDelegate) }
            .takeIf { stateDelegate.value.myId != null && g.coachId == stateDelegate.value.myId && ownGroups >= 2 }
        val chatAct = remember(g, viewModel) { chatAction(g, viewModel, chatWithDelegate) }
            .takeIf { stateDelegate.value.myId != null && g.coachId == stateDelegate.value.myId }
        // Depends only on absenceReady, not on who owns the group.
        val markAction = remember { absentAction(absentOfDelegate) }
            .takeIf { stateDelegate.value.absenceReady }
        // Loading and error flags come from testing whether g.id is contained in the state's
        // membersLoading and membersFailed collections.
        GroupRow(
            group = g, opened = opened, members = members,
            memberLoading = g.id in stateDelegate.value.membersLoading,
            memberError = g.id in stateDelegate.value.membersFailed,
            onToggle = remember(viewModel, g) { loadMembersAction(viewModel, g) },
            onOpen = remember(g, viewModel) { openAction(g, viewModel, openedDelegate) },
            mediaJob = job, mediaSent = sent, mediaPreparing = preparing,
            onSendMedia = remember(viewModel, target) { mediaJobAction(viewModel, target) },
            onRetrySend = remember(viewModel, target) { mediaFeedAction(viewModel, target) },
            onScheduleHide = remember { revokeAction(revokingDelegate) },
            onAddChild = onAdd, onFillCapacity = fillCap, onReplyPhrase = setWr,
            onPhoneCall = phoneAct, onResetPassword = resetAct, onMoveTo = moveAct,
            onChatWith = chatAct, onDismissError = remember(stateDelegate) { dismissAction(stateDelegate) },
            onMarkAction = markAction, payMonth = stateDelegate.value.payMonth,
            isReminding = stateDelegate.value.reminding, onStatus = remember(stateDelegate) { pickAction(stateDelegate) },
            onRemind = remember { remindAction(remindOfDelegate) },
            onRemindAll = remember(g) { remindAllAction(g, remindAllDelegate) },
        )
    }
}
