/*
 * Builds two admin screens, clients and groups. Each screen picks one full-screen view from
 * AdminState in a fixed priority order, then adds the file viewers and toast on top. ClientsList
 * flattens client rows into one row per child and searches on every keystroke. GroupsList and
 * GroupCard keep local dialog holders for lanes, capacity, messages and expulsion, and call the
 * view model when a dialog is confirmed.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.ClientAthlete
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.ui.coach.CapacityDialog

/**
 * «Клиенты»: поиск семьи или ребёнка, новый клиент, возможные дубли и выгрузка. Открытая
 * карточка и форма нового клиента заменяют список, пока их не закроют.
 */
@Composable
fun AdminClientsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var twins by remember { mutableStateOf(false) }
    val form = state.form
    // Branch order sets priority: the new-client form, then a card (including while it loads),
    // then twin pairs, then the list. So a card opened from twin pairs covers them without
    // resetting `twins`.
    when {
        form != null -> NewClientScreen(viewModel, form)
        state.card != null || state.cardLoading -> AthleteCardScreen(viewModel)
        twins -> TwinPairsScreen(viewModel) { twins = false }
        else -> ClientsList(viewModel, state, onBack) { twins = true }
    }
    // These overlays are composed after every branch, so they also appear over the form, the card
    // and twin pairs.
    state.loginPassword?.let { LoginPasswordDialog(it, viewModel::closeLoginPassword) }
    state.export?.let { FileViewer(it, viewModel::closeExport) }
    state.viewing?.let { FileViewer(it, viewModel::closeFile) }
    PoolToastHost(state.error ?: state.message, viewModel::clearMessage)
}

@Composable
private fun ClientsList(viewModel: AdminViewModel, state: AdminState, onBack: () -> Unit, onTwins: () -> Unit) {
    PoolBackHandler(onBack = onBack)
    // Presence is looked up per row by client id. A row with no entry shows no presence line.
    val presence = rememberAppPresence(state.loading)
    // One row per child; the family and the parent's presence come from the client row.
    val rows: List<Pair<ClientRow, ClientAthlete>> = state.clients.flatMap { c -> c.athletes.orEmpty().map { c to it } }
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                // The count is of children after flattening, so a client whose athletes list is
                // null adds nothing.
                ScreenHeader(title = "Клиенты", subtitle = "детей: ${rows.size}", onBack = onBack)
                PoolField(
                    state.query,
                    { q -> viewModel.setQuery(q); viewModel.search(q, "any") },
                    placeholder = "Фамилия, телефон или № ребёнка",
                )
                FlowRow(
                    Modifier.padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    PoolButton("Новый клиент", remember(viewModel) { AdminClientsOpenNewClient(viewModel) }, compact = true)
                    PoolButton("Возможные дубли", onTwins, PoolButtonVariant.Secondary, compact = true)
                    PoolButton("Выгрузить", remember(viewModel) { AdminClientsExportClients(viewModel) }, PoolButtonVariant.Secondary, compact = true)
                }
            }
        }
        when {
            // The spinner shows until clients have loaded once. After that, an empty list shows
            // the empty state.
            !state.clientsLoaded -> item(content = ComposableSingletonsAdminScreens.loadingItem)
            rows.isEmpty() -> item(content = ComposableSingletonsAdminScreens.nothingFoundEmptyState)
        }
        // Rows are keyed by child id, so the flattened list keeps item state per child.
        items(rows.size, key = { rows[it].second.id }) { i ->
            val (client, athlete) = rows[i]
            // The click handler is remembered per view model and child, so scrolling does not
            // rebuild it.
            val onOpen = remember(viewModel, athlete) { AdminClientsOpenCard(viewModel, athlete) }
            Column(Modifier.fillMaxWidth().poolBlock(onClick = onOpen)) {
                KidNameText(athlete.name, athlete.accountNo, fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, color = Ink)
                Text(
                    listOfNotNull(
                        athlete.birthYear?.let { "$it г. р." },
                        athlete.groupName?.let { "«$it»" } ?: "без группы",
                        coachCaption(athlete.coachShort, athlete.coachName),
                    ).joinToString(" · "),
                    color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                )
                Text(
                    listOfNotNull(clientTitle(client), familyNote(client.family)).joinToString(" · "),
                    color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                )
                presence[client.id]?.let { AppPresenceLine(it) }
            }
        }
        item(content = ComposableSingletonsAdminScreens.searchBottomSpacer)
    }
}

/**
 * «Группы»: наполняемость и дорожки, новая группа и выгрузка. Открытая группа показывает
 * расписание и состав.
 */
@Composable
fun AdminGroupsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val open = state.openGroup
    // Priority is the new-group form, then an athlete card, then the open group, then the list. A
    // card opened from a group therefore covers the group.
    when {
        state.newGroup != null -> NewGroupScreen(viewModel)
        state.card != null || state.cardLoading -> AthleteCardScreen(viewModel)
        open != null -> GroupCard(viewModel, state, open)
        else -> GroupsList(viewModel, state, onBack)
    }
    state.export?.let { FileViewer(it, viewModel::closeExport) }
    PoolToastHost(state.error ?: state.message, viewModel::clearMessage)
}

@Composable
private fun GroupsList(viewModel: AdminViewModel, state: AdminState, onBack: () -> Unit) {
    PoolBackHandler(onBack = onBack)
    val lanesFor = remember { mutableStateOf<Group?>(null) }
    val capacityFor = remember { mutableStateOf<Group?>(null) }
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                // The subtitle counts only active groups, while the list below shows all groups.
                ScreenHeader(title = "Группы", subtitle = "групп: ${state.groups.count { it.active }}", onBack = onBack)
                FlowRow(
                    Modifier.padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    PoolButton("Новая группа", viewModel::openNewGroup, compact = true)
                    PoolButton("Выгрузить", viewModel::exportGroups, PoolButtonVariant.Secondary, compact = true)
                }
            }
        }
        // The spinner appears only on the first load. During a reload with groups present, the
        // list stays.
        if (state.loading && state.groups.isEmpty()) item(content = ComposableSingletons.AdminGroupsScreen.loadingItem)
        items(state.groups.size, key = { state.groups[it].id }) { i ->
            GroupItemContent(state.groups, viewModel, lanesFor, capacityFor)(this, i)
        }
        item(content = ComposableSingletons.AdminGroupsScreen.spacerItem)
    }
    capacityFor.value?.let { g ->
        CapacityDialog(g, { n ->
            capacityFor.value = null
            // openGroup(g) runs before setCapacity(n), which receives no group of its own.
            viewModel.openGroup(g)
            viewModel.setCapacity(n)
        }) { capacityFor.value = null }
    }
    // The lanes holder is cleared before setLanes, which gets the group directly.
    lanesFor.value?.let { g -> LanesDialog(g, { n -> lanesFor.value = null; viewModel.setLanes(g, n) }) { lanesFor.value = null } }
}

@Composable
private fun LanesDialog(group: Group, onSave: (Int) -> Unit, onClose: () -> Unit) {
    // The text is seeded from group.lanes once per dialog and not re-read while the dialog is
    // open.
    var text by remember { mutableStateOf(group.lanes.toString()) }
    // Only 1 to 8 lanes are accepted, and anything else disables saving. Example: "0", "9" or ""
    // all give null.
    val value = text.toIntOrNull()?.takeIf { it in 1..8 }
    PoolDialog("Дорожек: ${group.name}", onClose, actions = {
        PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
        PoolButton("Сохранить", { value?.let(onSave) }, enabled = value != null)
    }) {
        // Only digits are kept, capped at one character, so the field can hold at most 9, and the
        // range check above rejects that.
        PoolField(text, { text = it.filter(Char::isDigit).take(1) }, label = "Сколько дорожек занимает группа", keyboardType = KeyboardType.Number)
    }
}

@Composable
private fun GroupCard(viewModel: AdminViewModel, state: AdminState, group: Group) {
    // Back closes the group and returns to the list rather than leaving the screen.
    PoolBackHandler(onBack = viewModel::closeGroup)
    val writingTo = remember { mutableStateOf<GroupMember?>(null) }
    val expelling = remember { mutableStateOf<GroupMember?>(null) }
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader(
                    title = group.name,
                    subtitle = listOfNotNull(group.coachName, "${group.enrolled}/${group.capacity}").joinToString(" · "),
                    onBack = viewModel::closeGroup,
                )
                // Only inactive groups offer reopening.
                if (!group.active) PoolButton("Вернуть в набор", viewModel::reopenGroup, PoolButtonVariant.Secondary, compact = true)
                GroupSchedule(viewModel, group)
                Spacer(Modifier.height(8.dp))
            }
        }
        when {
            // The spinner appears while members load, and the empty state only after loading with
            // no members.
            state.membersLoading -> item(content = ComposableSingletons.AdminGroupsScreen.loadingItem)
            state.members.isEmpty() -> item(content = ComposableSingletons.AdminGroupsScreen.emptyStateItem)
        }
        items(state.members.size, key = { state.members[it].id }) { i ->
            GroupMembersItemContent(state.members, viewModel, writingTo, expelling)(this, i)
        }
        item(content = ComposableSingletons.AdminGroupsScreen.spacerAfterEmpty)
    }
    // The order matters. The payment dialog is cancelled, then the member's card is opened and
    // selling starts. Because a card outranks the open group in AdminGroupsScreen, the card
    // replaces the group view.
    state.paying?.let { member ->
        PoolDialog("Оплата: ${member.name}", viewModel::cancelPayment, actions = {
            PoolButton("Отмена", remember(viewModel) { PaymentDialogCancelAction(viewModel) }, PoolButtonVariant.Secondary)
            PoolButton("Продать абонемент", {
                viewModel.cancelPayment()
                viewModel.openCard(member.id)
                viewModel.openSell()
            })
        }) {
            Text(
                listOfNotNull(member.subValidTo?.let { "абонемент до $it" } ?: "абонемента нет", member.contactPhone?.let(::formatPhone))
                    .joinToString(" · "),
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
    }
    // Sending does not clear writingTo, so only the close action removes the dialog.
    writingTo.value?.let { member ->
        MessageDialog(
            "Написать: ${member.contactName ?: member.name}",
            "Получит родитель ${member.name}.",
            { text -> viewModel.sendParentMessage(member.id, text) },
            { writingTo.value = null },
        )
    }
    // The holder is cleared before expel is called, so the confirmation closes at once.
    expelling.value?.let { member ->
        PoolDialog("Отчислить из группы", { expelling.value = null }, actions = {
            PoolButton("Отмена", { expelling.value = null }, PoolButtonVariant.Secondary)
            PoolButton("Отчислить", { expelling.value = null; viewModel.expel(member) }, destructive = true)
        }) {
            Text("${member.name} уйдёт из «${group.name}», будущие тренировки снимутся.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
}
