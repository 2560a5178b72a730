/*
 * Shows a coach's training groups as a list in which each row opens that group's chat through the
 * view model, with a final button that opens a dialog for writing to all groups at once. Data
 * flows one way: the view model's state is collected with lifecycle awareness, and the screen only
 * calls loadGroups and openGroup back. The when block picks loading, error, empty or list from
 * that state. A local flag controls the broadcast dialog, which gets the same state snapshot.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Avatar
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.ListItem
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Pool
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.RowButton
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_caret_right
import ru.pelvovan.app.resources.ic_chat_circle
import ru.pelvovan.app.resources.ic_megaphone

@Composable
fun CoachGroupChats(viewModel: GroupChatViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The flag is kept with remember, so it starts false again whenever this composable leaves and
    // re-enters composition.
    var showWriteAll by remember { mutableStateOf(false) }
    PoolBackHandler(onBack = onBack)
    // The Unit key runs the load once per entry into composition, not on each recomposition;
    // returning to the screen loads again.
    LaunchedEffect(Unit) { viewModel.loadGroups() }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(
                title = "Мои группы",
                subtitle = "чат каждой группы — вы и родители",
                onBack = onBack,
            )
        }
        when {
            // ошибку показываем только когда данных ещё нет вообще
            !state.groupsLoaded -> Box(Modifier.weight(1f)) { Loading() }
            // Branch order matters: with groupsLoaded true, an error and 3 cached groups, this
            // case fails and the list below is shown, so stale data wins over the error.
            state.groupsError != null && state.groups.isEmpty() ->
                ErrorState("Чаты групп не загрузились", state.groupsError, viewModel::loadGroups, Modifier.weight(1f))
            state.groups.isEmpty() ->
                Box(Modifier.weight(1f)) {
                    EmptyState(
                        title = "Групп пока нет",
                        text = "Чат появится, когда за вами закрепят группу.",
                        icon = Res.drawable.ic_chat_circle,
                    )
                }
            else -> LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // The bottom line joins schedule and age range, e.g. ageMin 7 and ageMax 9 give "…
                // · 7–9 лет".
                items(state.groups) { group ->
                    ListItem(
                        leading = { Avatar(group.name, size = 44.dp); Spacer(Modifier.width(12.dp)) },
                        overline = CoachAge.descriptionLevels(group.trainingGroup.levels),
                        top = group.name,
                        bottom = "${group.schedule} · ${group.ageMin}–${group.ageMax} лет",
                        onClick = { viewModel.openGroup(group) },
                        trailing = { Icon(painterResource(Res.drawable.ic_caret_right), null, tint = Pool.Colors.textMuted, modifier = Modifier.size(20.dp)) },
                    )
                }
                // Added after every group row, so the button scrolls at the end of the list and
                // appears only when groups is non-empty.
                item {
                    RowButton(
                        text = "Написать во все группы",
                        onClick = { showWriteAll = true },
                        icon = Res.drawable.ic_megaphone,
                        background = Pool.Colors.primarySoft,
                        contentColor = Pool.Colors.primary,
                    )
                }
            }
        }
    }
    // Placed outside the Column so the dialog is drawn over the screen; its dismiss callback
    // clears the flag.
    if (showWriteAll) WriteAllGroupsDialog(viewModel, state) { showWriteAll = false }
}
