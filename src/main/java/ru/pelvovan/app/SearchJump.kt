/*
 * Turns a picked search hit into a screen for each staff role. Each role's jump function reads the
 * hit target's kind, tab, part and action and finds the matching Section among that role's tiles
 * by exact title. It prepares view-model state such as queries, open cards and filters, then wraps
 * the Section and hands it to SearchGo, which opens it or shows a toast when nothing matched.
 * Setup done in the jump functions runs before the screen is composed. Work inside OnEnter runs at
 * the first composition, and leaving wrappers undo the setup when the screen leaves composition.
 */
package ru.pelvovan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.SearchHit
import ru.pelvovan.app.data.remote.SearchTarget
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_magnifying_glass
import ru.pelvovan.app.resources.ic_support
import ru.pelvovan.app.resources.ic_tray
import ru.pelvovan.app.ui.admin.AdminCertificatesScreen
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.sections.AdminQuestionsScreen
import ru.pelvovan.app.ui.admin.sections.AdminSection
import ru.pelvovan.app.ui.admin.sections.AdminSectionScreen
import ru.pelvovan.app.ui.admin.sections.BlogPart
import ru.pelvovan.app.ui.admin.sections.BlogScreen
import ru.pelvovan.app.ui.admin.sections.PoolSettingsViewModel
import ru.pelvovan.app.ui.admin.sections.PoolWeekViewModel
import ru.pelvovan.app.ui.admin.sections.SessionsViewModel
import ru.pelvovan.app.ui.admin.sections.SettingsPage
import ru.pelvovan.app.ui.coach.CapacityDialog
import ru.pelvovan.app.ui.coach.CoachChatPart
import ru.pelvovan.app.ui.coach.CoachChatScreen
import ru.pelvovan.app.ui.coach.CoachMyGroupsScreen
import ru.pelvovan.app.ui.coach.CoachRequestsViewModel
import ru.pelvovan.app.ui.coach.CoachSignupHost
import ru.pelvovan.app.ui.coach.CoachViewModel
import ru.pelvovan.app.ui.search.SearchActionHost
import ru.pelvovan.app.ui.search.SearchScreen
import ru.pelvovan.app.ui.search.SearchViewModel
import ru.pelvovan.app.ui.search.searchActions
import ru.pelvovan.app.ui.support.SupportInboxScreen
import ru.pelvovan.app.ui.support.SupportViewModel

const val SEARCH_TITLE = "Поиск"

private const val CLIENTS_TITLE = "Клиенты"
private const val GROUPS_TITLE = "Группы"
private const val STAFF_TITLE = "Тренеры"
private const val INBOX_TITLE = "Входящие"
/**
 * Passed to go.tab when a coach hit's register or today target is handled by switching tabs rather
 * than opening a section.
 */
private const val INBOX_TAB = 1
/**
 * Queue kind given to inbox so it shows only certificate entries; tabs and requests without a part
 * use "all" instead.
 */
private const val QUEUE_CERTS = "cert"

/** Раздел поиска; модель поиска привязана к ownerKey, а без него — к роли. */
@Composable
fun searchSection(role: String, ownerKey: String?, toast: (String) -> Unit = {}, onPick: (SearchHit) -> Unit): Section {
    // The key falls back to the role when ownerKey is null, so the view model is tied to the role
    // in that case.
    val vm = poolViewModel { SearchViewModel(it.api, it.session, ownerKey ?: role) }
    return Section(SEARCH_TITLE, Res.drawable.ic_magnifying_glass, content = { back ->
        SearchScreen(vm, role, back, onPick, toast)
    })
}

/** Открыть раздел по точному названию плитки. */
private fun List<Section>.tile(title: String) = firstOrNull { it.title == title }

/** Копия раздела, которая вызывает onLeave, когда экран уходит из композиции. */
private fun Section.leaving(onLeave: () -> Unit) = Section(
    title, icon, badge, onOpen, backTo,
    content = { back ->
        DisposableEffect(Unit) { onDispose { onLeave() } }
        this@leaving.content(back)
    },
)

/** Выполняется один раз, при первом открытии экрана. */
@Composable
private fun OnEnter(action: () -> Unit) {
    // The flag is saveable, so it survives recreation. Restoring the screen restarts
    // LaunchedEffect, but the action does not run again.
    var done by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (!done) {
            // The flag is set before the action runs, so an action that throws is not retried on
            // the next entry.
            done = true
            action()
        }
    }
}

/**
 * Toast shown by openOr whenever a jump finds no section.
 */
private const val NOT_IN_APP = "Этого раздела в приложении нет — он в кабинете на сайте"
/**
 * Returns the text before the first space of the trimmed name, for example "Ivanov Petr" gives
 * "Ivanov". A name with no space comes back whole, and null gives an empty string.
 */
private fun surname(name: String?) = name.orEmpty().trim().substringBefore(' ')

/**
 * Every jump ends here, so a missing tile or unknown target always becomes a toast instead of an
 * error.
 */
private fun SearchGo.openOr(route: Section?) {
    if (route != null) open(route) else toast(NOT_IN_APP)
}

/** Поверх экрана раздела рисуется overlay. */
private fun Section.withOverlay(overlay: @Composable () -> Unit) = Section(
    title, icon, badge, onOpen, backTo,
    content = { back ->
        this@withOverlay.content(back)
        overlay()
    },
)

/** Диалог действия с аккаунтом (смена телефона, сброс пароля) поверх раздела. */
private fun Section.withAccountDialog(
    t: SearchTarget,
    phone: String?,
    go: SearchGo,
    onPhoneChanged: (String) -> Unit = {},
): Section = withOverlay {
    // The action state is created inside the overlay's composition, so it belongs to the section
    // that draws it.
    val actions = searchActions()
    // OnEnter starts the action only once, so recomposition or restoring the screen does not
    // reopen the dialog.
    OnEnter { actions.start(t, phone) }
    // onPhoneChanged lets the caller refresh its own lists after a phone change.
    SearchActionHost(actions, go.toast, onPhoneChanged)
}

// ===================== АДМИН =====================

fun staffSearchJump(hit: SearchHit, vm: AdminViewModel, sections: List<Section>, owner: Boolean, go: SearchGo) {
    // The new-client action is checked before the kind switch, so it wins whatever kind the hit
    // has.
    val target = hit.target
    // Запись "новый клиент" открывает пустую форму с номером из запроса.
    if (target.action == "new_client") {
        // newClient returns null when there is no CLIENTS_TITLE tile, and openOr then shows the
        // toast.
        go.openOr(newClient(vm, sections, target.q))
        return
    }

    // Each branch yields a Section or null. The profile branch returns early, so staffAction never
    // runs for it.
    val dest: Section? = when (target.kind) {
        "support" -> supportQueue(target, hit.title, go)
        "parent" -> clients(vm, sections, target.q ?: hit.title, target.athleteIds.singleOrNull())
        "article" -> blog(sections, BlogPart.Articles)
        "athlete" -> clients(vm, sections, target.q ?: hit.title, target.id)
        "profile" -> { go.profile(); return }
        "tab" -> staffTab(target, vm, sections, go)
        "news" -> blog(sections, BlogPart.News)
        "page" -> sections.tile(if (owner) "Аналитика" else "Сводка")
        "group" -> {
            // The group is looked up in the current state snapshot. If the id is unknown, any open
            // group is closed, so the groups list shows instead of a stale group.
            val group = vm.state.value.groups.firstOrNull { it.id == target.id }
            if (group != null) vm.openGroup(group) else vm.closeGroup()
            // The group is closed again when the screen leaves, so the next plain visit to the
            // tile starts at the list.
            sections.tile(GROUPS_TITLE)?.leaving { vm.closeGroup() }
        }
        "staff" -> sections.tile(STAFF_TITLE)
        "request" -> inbox(vm, target.part ?: "pending", "all", surname(target.q ?: hit.title))
        "certificate" -> if (target.part == "done") {
            // A finished certificate goes to the rejected archive when the subtitle contains that
            // word, and to the approved archive otherwise. Either way the search uses the surname
            // only.
            inbox(
                vm,
                if ("отклонена" in hit.subtitle.orEmpty()) "rejected" else "approved",
                "all",
                surname(target.q ?: hit.title),
            )
        } else {
            inbox(vm, "pending", QUEUE_CERTS, surname(target.q ?: hit.title))
        }
        else -> null
    }

    // Actions are layered only onto a found section. A null dest passes straight to the toast.
    go.openOr(dest?.let { staffAction(it, hit, vm, go) })
}

/** Действие из найденной записи поверх открытого раздела. */
private fun staffAction(dest: Section, hit: SearchHit, vm: AdminViewModel, go: SearchGo): Section {
    val target = hit.target
    // Only the two account actions and capacity get an overlay; any other action opens the plain
    // section.
    return when (target.action) {
        "phone_change", "password_reset" -> dest.withAccountDialog(target, hit.phone, go) { phone ->
            if (target.kind == "parent") {
                // After a parent's phone changes, the client search is rerun with the new digits
                // so the list matches. The card is reopened only when the target has exactly one
                // athlete id.
                val digits = phoneDigits(phone)
                vm.setQuery(digits)
                vm.search(digits, "any")
                target.athleteIds.singleOrNull()?.let { vm.openCard(it) }
            }
        }
        "capacity" -> dest.withOverlay { AdminCapacity(vm, target.id) }
        else -> dest
    }
}

@Composable
private fun AdminCapacity(vm: AdminViewModel, groupId: String?) {
    // Both confirm and dismiss clear this saveable flag, so a closed dialog stays closed after
    // recreation.
    var open by rememberSaveable { mutableStateOf(true) }
    val state by vm.state.collectAsState()
    // Nothing is drawn unless the group open in the view model has the target id, so the dialog
    // depends on that group being opened first.
    val group = state.openGroup?.takeIf { it.id == groupId } ?: return
    if (open) {
        CapacityDialog(group, { vm.setCapacity(it); open = false }) { open = false }
    }
}

/** Форма нового клиента с номером из запроса; незаполненная форма закрывается при уходе. */
private fun newClient(vm: AdminViewModel, sections: List<Section>, phone: String?): Section? {
    // Returns null when there is no CLIENTS_TITLE tile, before any view-model state is touched.
    val dest = sections.tile(CLIENTS_TITLE) ?: return null
    // Any open card is closed before the new form is opened.
    vm.closeCard()
    vm.openNewClient()
    // The phone is reduced to digits with phoneDigits before it goes into the form.
    if (phone != null) vm.editForm { it.copy(phone = phoneDigits(phone)) }
    return dest.leaving {
        val form = vm.state.value.form
        // The phone is not checked, so a form holding only the prefilled phone still counts as
        // empty and is closed when the screen leaves.
        if (form != null && form.child.isBlank() && form.parentName.isBlank() && form.year.isBlank() && form.comment.isBlank()) {
            vm.closeNewClient()
        }
    }
}

/** Раздел по вкладке сайта; null, если такой вкладки в приложении нет. */
private fun staffTab(t: SearchTarget, vm: AdminViewModel, sections: List<Section>, go: SearchGo): Section? {
    // Maps an AdminSection to its tile through the section's title.
    fun admin(section: AdminSection) = sections.tile(section.title)
    return when (t.tab) {
        "support" -> if (t.part == "own") sections.tile("Техподдержка") else supportQueue(null, null, go)
        "laneBook" -> admin(AdminSection.LaneBook)
        "journal" -> admin(AdminSection.Journal)
        "events" -> admin(AdminSection.Events)
        "groups" -> { vm.closeGroup(); sections.tile(GROUPS_TITLE) }
        "poolSettings" -> poolSettings(vm, sections, settingsPage(t.part))
        "receipts" -> admin(AdminSection.Receipts)
        "schedule" -> admin(AdminSection.Schedule)
        "register" -> admin(AdminSection.Register)
        "messages" -> admin(AdminSection.Notifications)
        "requests" -> inbox(vm, "pending", t.part ?: "all", "")
        "attention" -> admin(AdminSection.Attention)
        "chat" -> admin(AdminSection.Questions)?.let { dest ->
            val chatTab = when (t.part) {
                "staff" -> 1
                "team" -> 2
                else -> 0
            }
            // A fresh Section keeps only title and icon and opens the questions screen on tab 0, 1
            // or 2. For example, part "team" gives tab 2, and an unknown part gives 0.
            Section(dest.title, dest.icon, content = { back -> AdminQuestionsScreen(vm, back, chatTab) })
        }
        "hall" -> admin(AdminSection.Hall)
        "news" -> blog(sections, if (t.part == "articles") BlogPart.Articles else BlogPart.News)
        "certs" -> when (t.part) {
            "sickdone" -> admin(AdminSection.SickRestorations)
            "done" -> inbox(vm, "approved", "all", "")
            else -> inbox(vm, "pending", QUEUE_CERTS, "")
        }
        "money" -> admin(AdminSection.Money)
        "shoot" -> admin(AdminSection.ShootConsent)
        "today" -> if (t.part == "lanes") lanes(vm, sections) else admin(AdminSection.Sessions)
        "clients" -> sections.tile(CLIENTS_TITLE)
        "coaches" -> sections.tile(STAFF_TITLE)
        else -> null
    }
}

/** Страница настроек бассейна по части вкладки сайта. */
private fun settingsPage(part: String?): SettingsPage? = when (part) {
    "timeline" -> SettingsPage.Timeline
    "prices" -> SettingsPage.Prices
    "info" -> SettingsPage.Info
    "rules" -> SettingsPage.Rules
    "directions" -> SettingsPage.Directions
    "checklist" -> SettingsPage.Checklist
    "closure" -> SettingsPage.Closures
    "coaches" -> SettingsPage.Coaches
    else -> null
}

/** Клиенты с готовым поиском и, если есть, открытой карточкой; поиск сбрасывается при уходе. */
private fun clients(vm: AdminViewModel, sections: List<Section>, query: String, card: String?): Section? {
    val dest = sections.tile(CLIENTS_TITLE) ?: return null
    // The query is set and the search run with "any" before the screen opens, so the results are
    // ready at the first frame.
    vm.setQuery(query)
    vm.search(query, "any")
    // With no card id, any card left open is closed so the list is visible.
    if (card != null) vm.openCard(card) else vm.closeCard()
    // On leaving, the card is closed and an empty search is run, so the next plain visit shows no
    // leftover filter.
    return dest.leaving {
        vm.closeCard()
        vm.setQuery("")
        vm.search("", "any")
    }
}

/** Входящие с заданными статусом, типом и строкой поиска; фильтры сбрасываются при уходе. */
private fun inbox(vm: AdminViewModel, status: String, kind: String, query: String): Section {
    vm.setQueueKind(kind)
    vm.setQueueQuery(query)
    // Pending and returned entries are in the live queue, so the archive is closed for them. Any
    // other status sets the archive query and status.
    if (status == "pending" || status == "returned") {
        vm.closeArchive()
    } else {
        // archiveMode is read before the setters run, and the archive is searched again only if it
        // was already in archive mode.
        val archiveMode = vm.state.value.archiveMode
        vm.setArchiveQuery(query)
        vm.setQueueStatus(status)
        if (archiveMode) vm.searchArchive()
    }
    // A Section is always returned, built from constants, even when the role has no inbox tile.
    return Section(INBOX_TITLE, Res.drawable.ic_tray, content = { back ->
        AdminCertificatesScreen(vm, back)
    }).leaving {
        // On leaving, the kind, both queries and the archive mode go back to defaults, whatever
        // filters the jump set.
        vm.closeArchive()
        vm.setQueueKind("all")
        vm.setQueueQuery("")
        vm.setArchiveQuery("")
    }
}

/** Занятия, открытые на сегодняшнем дне. */
private fun lanes(vm: AdminViewModel, sections: List<Section>): Section? {
    // The Sessions tile has to exist, but only its title and icon are reused; the content is
    // replaced.
    val dest = sections.tile(AdminSection.Sessions.title) ?: return null
    return Section(dest.title, dest.icon, content = { back ->
        val week = poolViewModel { PoolWeekViewModel(it.api, it.session) }
        val sessions = poolViewModel { SessionsViewModel(it.api) }
        OnEnter {
            // The same day value is given to both view models, so the week view and the sessions
            // list open on that one day.
            val day = today()
            week.reveal(day, null)
            sessions.openDay(day)
        }
        AdminSectionScreen(AdminSection.Sessions, vm, back)
    })
}

/** Настройки бассейна, открытые на нужной странице. */
private fun poolSettings(vm: AdminViewModel, sections: List<Section>, page: SettingsPage?): Section? {
    // Unlike the other rebuilt sections, this one keeps the tile's badge.
    val dest = sections.tile(AdminSection.PoolSettings.title) ?: return null
    // A null page leaves OnEnter with nothing to do, so settings open on their default page.
    return Section(dest.title, dest.icon, dest.badge, content = { back ->
        val settings = poolViewModel { PoolSettingsViewModel(it.api) }
        OnEnter { if (page != null) settings.openPage(page) }
        AdminSectionScreen(AdminSection.PoolSettings, vm, back)
    })
}

/** Блог, открытый на новостях или статьях. */
private fun blog(sections: List<Section>, part: BlogPart): Section? {
    // Returns null when there is no "Блог" tile.
    val dest = sections.tile("Блог") ?: return null
    return Section(dest.title, dest.icon, content = { back -> BlogScreen(back, part) })
}

/** Очередь техподдержки; если задана цель, сразу открывается её переписка. */
private fun supportQueue(t: SearchTarget?, name: String?, go: SearchGo): Section {
    // Always returns a Section, built from constants, so support hits never end in the toast.
    return Section("Техподдержка", Res.drawable.ic_support, content = { back ->
        val support = poolViewModel { SupportViewModel(it.api, it.session) }
        val state by support.state.collectAsState()
        LaunchedEffect(state.message) {
            state.message?.let {
                go.toast(it)
                support.clearMessage()
            }
        }
        OnEnter {
            // enter runs before a thread is opened, and a thread opens only when the target has an
            // id.
            support.enter()
            if (t != null) {
                val id = t.id
                if (id != null) support.openThreadOf(id, name, t.guest)
            }
        }
        SupportInboxScreen(support, back)
    })
}

// ===================== ТРЕНЕР =====================

fun coachSearchJump(hit: SearchHit, vm: CoachViewModel, requests: CoachRequestsViewModel, sections: List<Section>, go: SearchGo) {
    // The coach jump mirrors the admin one, but uses the coach's own tiles and opens groups by
    // groupId.
    val target = hit.target
    val dest: Section? = when (target.kind) {
        "parent" -> myGroups(vm, requests, sections, target.groupId)
        "athlete" -> {
            // An athlete hit on the register tab switches the tab instead of opening a section,
            // and skips coachAction.
            if (target.tab == "register") {
                go.tab(INBOX_TAB)
                return
            }
            myGroups(vm, requests, sections, target.groupId)
        }
        "profile" -> { go.profile(); return }
        "tab" -> when (target.tab) {
            "laneBook" -> sections.tile("Забронировать дорожку")
            "coachreq" -> sections.tile("Добавить ребёнка")
            "register" -> sections.tile("Журнал")
            "messages" -> sections.tile("Уведомления")
            "mygroups" -> sections.tile("Мои группы")
            "coachProfile" -> sections.tile("Анкета")
            "handover" -> sections.tile("Передачи")
            "today" -> { go.tab(INBOX_TAB); return }
            "coachChat" -> coachChats(vm, sections, target.part)
            else -> null
        }
        "group" -> myGroups(vm, requests, sections, target.id)
        "request" -> sections.tile("Добавить ребёнка")
        else -> null
    }
    // As in the admin jump, actions are applied only when a section was found.
    go.openOr(dest?.let { coachAction(it, hit, vm, go) })
}

/** Действие тренера из найденной записи поверх открытого раздела. */
private fun coachAction(dest: Section, hit: SearchHit, vm: CoachViewModel, go: SearchGo): Section {
    val target = hit.target
    return when (target.action) {
        "phone_change", "password_reset" -> dest.withAccountDialog(target, hit.phone, go) {
            // After an account change, the members of the target group are reloaded so the screen
            // shows the new data.
            target.groupId?.let { groupId -> vm.loadMembers(groupId, true) }
        }
        "capacity" -> dest.withOverlay { CoachCapacity(vm, target.id) }
        else -> dest
    }
}

@Composable
private fun CoachCapacity(vm: CoachViewModel, groupId: String?) {
    // The flag works as in AdminCapacity; the group, though, is looked up in the coach's own
    // groups.
    var open by rememberSaveable { mutableStateOf(true) }
    val state by vm.state.collectAsState()
    // Менять вместимость можно только своей группы.
    val group = state.myGroups.firstOrNull { it.id == groupId }
        ?.takeIf { state.myId == null || it.coachId == state.myId } ?: return
    // Confirming passes the group id along with the new capacity and closes the dialog.
    if (open) {
        CapacityDialog(group, { vm.setCapacity(group.id, it); open = false }) { open = false }
    }
}

private fun myGroups(vm: CoachViewModel, requests: CoachRequestsViewModel, sections: List<Section>, groupId: String?): Section? {
    // Returns null when there is no "Мои группы" tile. groupId goes to the groups screen, and a
    // null groupId is passed through as is.
    val dest = sections.tile("Мои группы") ?: return null
    return Section(dest.title, dest.icon, content = { back ->
        CoachSignupHost(requests) {
            // Picking a group on the screen opens the signup form for that group through the
            // requests view model.
            CoachMyGroupsScreen(vm, back, { group -> requests.openForm(group) }, groupId)
        }
    })
}

/**
 * Returns null when there is no "Чаты" tile.
 */
private fun coachChats(vm: CoachViewModel, sections: List<Section>, part: String?): Section? {
    val dest = sections.tile("Чаты") ?: return null
    // Known parts choose a chat page; any other part, including null, opens the hub.
    val chatPart = when (part) {
        "staff" -> CoachChatPart.Admin
        "team" -> CoachChatPart.Coaches
        "support" -> CoachChatPart.Support
        else -> CoachChatPart.Hub
    }
    return Section(dest.title, dest.icon, content = { back -> CoachChatScreen(vm, back, chatPart) })
}

// ===================== ПОДДЕРЖКА / БУХГАЛТЕР / РЕДАКТОР =====================

fun supportSearchJump(hit: SearchHit, vm: SupportViewModel, sections: List<Section>, go: SearchGo) {
    val target = hit.target
    val dest: Section? = when (target.kind) {
        "support" -> sections.tile("Техподдержка")?.let { support ->
            Section(support.title, support.icon, support.badge, {
                vm.enter()
                target.id?.let { id -> vm.openThreadOf(id, hit.title, target.guest) }
            }, content = support.content)
        }
        "profile" -> { go.profile(); return }
        "tab" -> when (target.tab) {
            "support" -> sections.tile("Техподдержка")
            "messages" -> sections.tile("Уведомления")
            else -> null
        }
        else -> null
    }
    go.openOr(dest)
}

/**
 * Accountant hits are never wrapped with actions; each target ends in the profile, a tile, or the
 * browser.
 */
fun accountantSearchJump(hit: SearchHit, sections: List<Section>, go: SearchGo) {
    val target = hit.target
    if (target.kind == "profile") {
        go.profile()
        return
    }
    if (target.kind == "tab" && target.tab == "messages") {
        go.openOr(sections.tile("Уведомления"))
        return
    }
    // Every tab except money and receipts, including a null tab of any kind, opens the accounting
    // tile. Only those two tabs fall through to the browser.
    if (target.tab != "money" && target.tab != "receipts") {
        go.openOr(sections.tile("Бухгалтерия"))
        return
    }
    // Деньги и чеки открываются в кабинете на сайте.
    openUrl("https://club.example/office/#" + target.tab)
}

/**
 * The editor reaches only the blog, notifications and profile; every other target ends in the
 * toast.
 */
fun editorSearchJump(hit: SearchHit, sections: List<Section>, go: SearchGo) {
    val target = hit.target
    val dest: Section? = when (target.kind) {
        "article" -> blog(sections, BlogPart.Articles)
        "profile" -> { go.profile(); return }
        "tab" -> when (target.tab) {
            "news" -> blog(sections, if (target.part == "articles") BlogPart.Articles else BlogPart.News)
            "messages" -> sections.tile("Уведомления")
            else -> null
        }
        "news" -> blog(sections, BlogPart.News)
        else -> null
    }
    go.openOr(dest)
}
