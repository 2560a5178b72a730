package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolOutlineButton
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.EventMember
import ru.pelvovan.app.ui.admin.AdminViewModel

@Composable
private fun EventRosterScreen(model: EventsViewModel, admin: AdminViewModel, onBack: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    val adminState by admin.state.collectAsStateWithLifecycle()
    // Nothing renders while no event is open; the dialogs and list below always work on this
    // non-null event.
    val event = state.open ?: return
    var coverOpen by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }
    var addOpen by remember { mutableStateOf(false) }
    var removeMember by remember { mutableStateOf<EventMember?>(null) }
    var unpayMember by remember { mutableStateOf<EventMember?>(null) }
    // Поиск по фамилии и свёрнутые группы состава.
    var searchText by remember { mutableStateOf("") }
    var openGroups by remember { mutableStateOf<Set<String>>(emptySet()) }
    // A cancelled pick yields null and is ignored. Keying on model keeps the same callback across
    // recompositions.
    val pickCover = rememberFilePicker(remember(model) { { file: PickedFile? -> if (file != null) model.pickCover(file) } })

    // Системная «назад» вызывает onBack.
    PoolBackHandler(onBack = onBack)

    if (coverOpen) {
        EventDialog(
            event, state.cover,
            onPickCover = pickCover,
            onDropCover = model::dropCover,
            onSave = { form -> model.editEvent(event.id, form) { ok -> if (ok) coverOpen = false } },
            onDismiss = { model.endCover(); coverOpen = false }
        )
    }
    if (deleteOpen) {
        PoolDialog(
            "Удалить мероприятие",
            { deleteOpen = false },
            {
                PoolOutlineButton("Удалить") {
                    // The confirmation stays open if deletion fails.
                    model.deleteEvent(event.id) { ok -> if (ok) deleteOpen = false }
                }
            }
        ) {
            Text(
                "«${event.title}» уйдёт вместе со списком участников. Записанным придёт уведомление об отмене: " +
                    "люди отпрашиваются с работы и собирают ребёнка.",
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp
            )
        }
    }
    if (addOpen) {
        AddToEventDialog(
            event = event.title, eventPrice = event.price,
            eventIsCash = event.payModes == listOf("cash"), eventIsPhone = event.payModes == listOf("phone"),
            eventIsCoach = event.payModes == listOf("coach"),
            athletes = adminState.allClients, // полная база клиентов
            alreadyIn = state.members.map { it.athleteId }.toSet(),
            onAdd = { given ->
                model.addToEvent(event.id, given) { ok -> if (ok) addOpen = false }
            },
            onDismiss = { addOpen = false }
        )
    }
    removeMember?.let { member ->
        PoolDialog(
            "Убрать из списка",
            { removeMember = null },
            {
                PoolOutlineButton("Убрать") {
                    model.removeFromEvent(event.id, member.athleteId) { ok -> if (ok) removeMember = null }
                }
            }
        ) {
            Text(
                "${member.athleteName} перестанет числиться участником «${event.title}».",
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp
            )
        }
    }
    unpayMember?.let { member ->
        PoolDialog(
            "Снять отметку об оплате?",
            { unpayMember = null },
            {
                PoolOutlineButton("Снять") {
                    model.markPaid(event.id, member.athleteId, paid = false) { ok -> if (ok) unpayMember = null }
                }
            }
        ) {
            // Сумма: внесённая участником, иначе цена мероприятия.
            val total = member.paidAmount ?: event.price
            Text(
                "${member.athleteName}: ${money(total)}" +
                    member.paidAt?.let { " от ${formatDate(it)}" }.orEmpty() +
                    " за «${event.title}». Взнос снова будет числиться неоплаченным; " +
                    "отметить его заново можно кнопкой «Оплатил».",
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp
            )
        }
    }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(
                    Modifier.padding(horizontal = PoolScreenPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Null parts and blank details are dropped, so three parts read "A · B · C"
                    // and two read "A · B".
                    val meta = listOfNotNull(
                        whenText(event),
                        money(event.price),
                        event.details?.takeIf { it.isNotBlank() }
                    ).joinToString(" · ")
                    ScreenHeader(event.title, meta, onBack)
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // In the FlowRow, weight(1f) stretches this button over the space left in
                        // its row.
                        PoolOutlineButton("Заменить файл", modifier = Modifier.weight(1f)) { coverOpen = true }
                        PoolOutlineButton("+ Добавить участника") { addOpen = true }
                        PoolOutlineButton("Удалить") { deleteOpen = true }
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }
            // The loading text replaces only an empty list; a reload with members already present
            // keeps showing them.
            if (state.rosterLoading && state.members.isEmpty()) {
                item {
                    Text("Загружаем…", Modifier.padding(PoolScreenPadding), color = Neutral700, fontSize = 14.sp)
                }
            } else if (state.members.isEmpty()) {
                item {
                    Text(
                        "На это мероприятие ещё никто не записан",
                        Modifier.fillMaxWidth().padding(PoolScreenPadding),
                        color = Neutral700, fontSize = 14.sp
                    )
                }
            } else {
                item {
                    Column(
                        Modifier.padding(horizontal = PoolScreenPadding),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Paid means paidAt is set, whatever paidAmount holds.
                        val paidCount = state.members.count { it.paidAt != null }
                        SectionKicker("Участники · ${state.members.size} · оплатили $paidCount")
                        PoolField(
                            value = searchText, onValueChange = { searchText = it },
                            placeholder = "Поиск по фамилии"
                        )
                    }
                }
                // A whitespace-only query counts as no search, so every member shows and groups
                // stay collapsible.
                val query = searchText.trim()
                val filtered = if (query.isEmpty()) state.members
                    else state.members.filter { it.athleteName.containsFolded(query) }
                // Shown only while searching. With no matches, grouped is empty and no group rows
                // follow.
                if (query.isNotEmpty() && filtered.isEmpty()) {
                    item {
                        Text(
                            "Никого не нашли",
                            Modifier.fillMaxWidth().padding(PoolScreenPadding),
                            color = Neutral700, fontSize = 14.sp
                        )
                    }
                }
                // Участники по группам; группа свёрнута, пока нет поиска, групп больше одной
                // и её не раскрыли вручную.
                val grouped = filtered.groupBy { it.groupName?.takeIf { n -> n.isNotBlank() } ?: "Без группы" }.toList()
                    .sortedBy { it.first }
                // Null or blank group names share the "Без группы" bucket, and groups are ordered
                // by plain string comparison of their names.
                for ((groupName, groupMembers) in grouped) {
                    // openGroups is keyed by name, so a group opened by hand stays open after a
                    // search is cleared.
                    val isOpen = query.isNotEmpty() || grouped.size == 1 || groupName in openGroups
                    // Group keys are prefixed so they stay distinct from member keys; LazyColumn
                    // requires every key in the list to be unique.
                    item(key = "event-group-$groupName") {
                        eventRosterGroup(
                            groupName, open = isOpen, count = groupMembers.size,
                            paidCount = groupMembers.count { it.paidAt != null },
                            showToggle = query.isEmpty() && grouped.size != 1,
                            onToggle = {
                                openGroups = if (groupName in openGroups) openGroups - groupName else openGroups + groupName
                            }
                        )
                    }
                    if (isOpen) {
                        // A collapsed group emits only its header row.
                        items(groupMembers, key = { it.id }) { member ->
                            eventRosterMemberItem(
                                member, event, model, { unpayMember = it }, { removeMember = it }
                            )
                        }
                    }
                }
            }
            item { Spacer(Modifier.height(PoolScreenPadding)) }
        }
        PoolToastHost(state.message, model::clearMessage)
    }
    state.viewing?.let { file -> FileViewer(file, model::closeFile) }
}
