package ru.pelvovan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_arrows_left_right
import ru.pelvovan.app.resources.ic_calendar
import ru.pelvovan.app.resources.ic_calendar_blank
import ru.pelvovan.app.resources.ic_plus
import ru.pelvovan.app.resources.ic_user_check
import ru.pelvovan.app.resources.ic_user_circle
import ru.pelvovan.app.resources.ic_chart_bar
import ru.pelvovan.app.resources.ic_chat_circle
import ru.pelvovan.app.resources.ic_check_circle
import ru.pelvovan.app.resources.ic_doc
import ru.pelvovan.app.resources.ic_file_text
import ru.pelvovan.app.resources.ic_insights
import ru.pelvovan.app.resources.ic_medal
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_notebook
import ru.pelvovan.app.resources.ic_paperclip
import ru.pelvovan.app.resources.ic_people
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.resources.ic_receipt
import ru.pelvovan.app.resources.ic_sauna
import ru.pelvovan.app.resources.ic_support
import ru.pelvovan.app.resources.ic_swimming_pool
import ru.pelvovan.app.resources.ic_tray
import ru.pelvovan.app.resources.ic_users
import ru.pelvovan.app.ui.admin.AdminCertificatesScreen
import ru.pelvovan.app.ui.admin.AdminClientsScreen
import ru.pelvovan.app.ui.admin.AdminGroupsScreen
import ru.pelvovan.app.ui.admin.AdminSummaryScreen
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.sections.AdminSection
import ru.pelvovan.app.ui.admin.sections.AdminSectionScreen
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.ui.client.BirthdayFxViewModel
import ru.pelvovan.app.ui.client.ClientAwardsScreen
import ru.pelvovan.app.ui.client.ClientCertSection
import ru.pelvovan.app.ui.client.ClientChatsScreen
import ru.pelvovan.app.ui.client.ClientChildrenScreen
import ru.pelvovan.app.ui.client.ClientDocumentsScreen
import ru.pelvovan.app.ui.client.ClientEventsScreen
import ru.pelvovan.app.ui.client.ClientGuardiansScreen
import ru.pelvovan.app.ui.client.ClientHomeScreen
import ru.pelvovan.app.ui.client.ClientMediaScreen
import ru.pelvovan.app.ui.client.ClientNotificationsScreen
import ru.pelvovan.app.ui.client.ClientReceiptsScreen
import ru.pelvovan.app.ui.client.ClientScheduleScreen
import ru.pelvovan.app.ui.client.ClientSection
import ru.pelvovan.app.ui.client.ClientViewModel
import ru.pelvovan.app.ui.client.ClientWriteScreen
import ru.pelvovan.app.ui.coach.CoachAbsenceScreen
import ru.pelvovan.app.ui.coach.CoachCalendarScreen
import ru.pelvovan.app.ui.coach.CoachCalendarViewModel
import ru.pelvovan.app.ui.coach.CoachChatScreen
import ru.pelvovan.app.ui.coach.CoachClientRequests
import ru.pelvovan.app.ui.coach.CoachGroupsScreen
import ru.pelvovan.app.ui.coach.CoachJournalScreen
import ru.pelvovan.app.ui.coach.CoachLanesScreen
import ru.pelvovan.app.ui.coach.CoachLanesViewModel
import ru.pelvovan.app.ui.coach.CoachMyGroupsScreen
import ru.pelvovan.app.ui.coach.CoachPersonalScreen
import ru.pelvovan.app.ui.coach.CoachPersonalViewModel
import ru.pelvovan.app.ui.coach.CoachProfileScreen
import ru.pelvovan.app.ui.coach.CoachProfileViewModel
import ru.pelvovan.app.ui.coach.CoachRequestsViewModel
import ru.pelvovan.app.ui.coach.CoachSignupHost
import ru.pelvovan.app.ui.coach.CoachSubstitutionsScreen
import ru.pelvovan.app.ui.coach.CoachTodayScreen
import ru.pelvovan.app.ui.coach.CoachViewModel
import ru.pelvovan.app.ui.common.CelebrationOverlay
import ru.pelvovan.app.ui.common.GUIDES_TITLE
import ru.pelvovan.app.ui.common.LaneBookSectionScreen
import ru.pelvovan.app.ui.common.LaneBookingsViewModel
import ru.pelvovan.app.ui.common.NotificationsFeedScreen
import ru.pelvovan.app.ui.common.OwnSupportScreen
import ru.pelvovan.app.ui.common.OwnSupportViewModel
import ru.pelvovan.app.ui.common.PoolInfoScreen
import ru.pelvovan.app.ui.owner.OwnerFinanceScreen
import ru.pelvovan.app.ui.owner.OwnerFinanceViewModel
import ru.pelvovan.app.ui.owner.OwnerStaffScreen
import ru.pelvovan.app.ui.owner.OwnerViewModel
import ru.pelvovan.app.ui.support.SupportInboxScreen
import ru.pelvovan.app.ui.support.SupportViewModel

/** Дом роли: какие разделы на плитках, что во вкладке «входящие» и есть ли поиск. */
@Composable
internal fun roleHome(role: String, userId: String?, go: SearchGo): RoleHome = when (role) {
    "coach" -> coachHome(userId, go)
    "admin", "owner" -> staffHome(role == "owner", userId, go)
    "support" -> {
        val vm = poolViewModel { SupportViewModel(it.api, it.session) }
        val queue = vm.state.collectAsState()
        LaunchedEffect(queue.value.message) { searchJumpSupportQueue(go, queue, vm) }
        val sections = listOf(
            Section("Техподдержка", Res.drawable.ic_support) { back -> SupportInboxScreen(vm, back) },
            Section("Уведомления", Res.drawable.ic_tray, content = ComposableSingletons.supportNotificationsSection),
        )
        RoleHome(sections, search = searchSection(role, userId, go.toast) { supportSearchJump(it, vm, sections, go) })
    }
    "accountant" -> {
        val sections = listOf(
            Section("Бухгалтерия", Res.drawable.ic_receipt, content = ComposableSingletons.accountantOfficeSection),
            Section("Уведомления", Res.drawable.ic_tray, content = ComposableSingletons.accountantNotificationsSection),
        )
        RoleHome(sections, search = searchSection(role, userId, go.toast) { accountantSearchJump(it, sections, go) })
    }
    "editor" -> {
        val sections = listOf(
            Section("Блог", Res.drawable.ic_notebook, content = ComposableSingletons.blogSection),
            Section("Уведомления", Res.drawable.ic_tray, content = ComposableSingletons.editorNotificationsSection),
        )
        RoleHome(sections, search = searchSection(role, userId, go.toast) { editorSearchJump(it, sections, go) })
    }
    "sauna" -> RoleHome(
        listOf(
            Section(SAUNA_TITLE, Res.drawable.ic_sauna, content = ComposableSingletons.saunaSection),
            Section("Уведомления", Res.drawable.ic_tray, content = ComposableSingletons.saunaNotificationsSection),
        ),
    )
    else -> clientHome(go)
}

/** Разделы клиента (родителя) в порядке плиток. */
@Composable
private fun clientHome(go: SearchGo): RoleHome {
    val vm = poolViewModel { ClientViewModel(it.api) }
    val support = poolViewModel { OwnSupportViewModel(it.api) }
    lateinit var sections: List<Section>
    val openSection: (ClientSection) -> Unit = { s -> sections.firstOrNull { it.title == s.title }?.let(go.open) }
    // Набранное в «Техподдержке» до ссылки «пишите в бассейн»: с ним открывается «Написать в бассейн»
    // (открытие раздела сбрасывает его, поэтому оно ставится после открытия).
    val toPool = remember { mutableStateOf<Pair<String, PickedFile?>?>(null) }
    val supportSection = Section(ClientSection.Support.title, Res.drawable.ic_support) { back ->
        OwnSupportScreen(support, back) { text, file -> openSection(ClientSection.Write); toPool.value = text to file }
    }
    sections = listOf(
        Section(ClientSection.Schedule.title, Res.drawable.ic_calendar) { back -> ClientScheduleScreen(vm, back) },
        Section(ClientSection.Receipts.title, Res.drawable.ic_receipt) { back -> ClientReceiptsScreen(vm, back) },
        Section(ClientSection.Events.title, Res.drawable.ic_megaphone) { back -> ClientEventsScreen(vm, back) },
        Section("Документы", Res.drawable.ic_doc) { back -> ClientDocumentsScreen(vm, back) },
        Section("Успехи", Res.drawable.ic_medal) { back -> ClientAwardsScreen(vm, back) },
        Section("Памятка", Res.drawable.ic_file_text, content = ComposableSingletons.clientMemoSection),
        Section("Приложить справку", Res.drawable.ic_paperclip) { back -> ClientCertSection(vm, back) },
        Section(ClientSection.Children.title, Res.drawable.ic_users) { back -> ClientChildrenScreen(vm, back) },
        Section(ClientSection.Write.title, Res.drawable.ic_chat_circle, onOpen = { toPool.value = null }) { back ->
            ClientWriteScreen(vm, back, toPool.value) { go.open(supportSection) }
        },
        Section(ClientSection.Guardians.title, Res.drawable.ic_people) { back -> ClientGuardiansScreen(vm, back) },
        Section(ClientSection.Chat.title, Res.drawable.ic_chat_circle) { back -> ClientChatsScreen(vm, back) },
        Section("Уведомления", Res.drawable.ic_tray) { back -> ClientNotificationsScreen(vm, back, openSection) },
        supportSection,
        Section("Фото и видео", Res.drawable.ic_paperclip, onOpen = vm::loadMedia) { back -> ClientMediaScreen(vm, back) },
        Section("Бассейн", Res.drawable.ic_swimming_pool) { back -> PoolInfoScreen(back) },
    ).map { s ->
        // Итог и ошибку ClientViewModel показывает оболочка: одним тостом поверх любого раздела клиента.
        Section(s.title, s.icon, s.badge, s.onOpen, s.backTo, s.poll) { back ->
            s.content(back)
            vm.state.collectAsState().value.let { PoolToastHost(it.message ?: it.error, vm::dismissMessage) }
        }
    }
    return RoleHome(
        sections,
        inbox = Tab("Входящие", Res.drawable.ic_tray, inbox = true) {
            ClientHomeScreen(vm, openSection)
        },
        bar = {
            ComposableSingletons.maxBotHomeBar()
            BirthdayOnHome(vm)
        },
    )
}

/** Праздник на главной родителя: у кого из детей сегодня день рождения (каждого — раз на устройстве). */
@Composable
private fun BirthdayOnHome(vm: ClientViewModel) {
    val fx = poolViewModel { BirthdayFxViewModel(it.session) }
    val athletes = vm.state.collectAsState().value.athletes
    LaunchedEffect(athletes) { fx.offer(athletes.filter { it.birthDate?.drop(4) == today().drop(4) }.map { it.id }) }
    fx.pending.collectAsState().value?.let { id -> CelebrationOverlay(listOf("balloons", "confetti")) { fx.done(id) } }
}

/** Разделы администратора и владельца: общие разделы AdminSection и свои. */
@Composable
private fun staffHome(owner: Boolean, userId: String?, go: SearchGo): RoleHome {
    val vm = poolViewModel { AdminViewModel(it.api) }
    val sections = buildList {
        add(Section("Клиенты", Res.drawable.ic_users) { back -> AdminClientsScreen(vm, back) })
        add(Section("Группы", Res.drawable.ic_people, onOpen = vm::refresh) { back -> AdminGroupsScreen(vm, back) })
        if (!owner) add(Section("Сводка", Res.drawable.ic_insights) { back -> AdminSummaryScreen(vm, back) })
        if (owner) {
            add(Section("Аналитика", Res.drawable.ic_insights, content = ComposableSingletons.ownerAnalyticsSection))
            add(Section("Финансы", Res.drawable.ic_chart_bar) { back ->
                OwnerFinanceScreen(poolViewModel { OwnerFinanceViewModel(it.api) }, back)
            })
            add(Section("Смены", Res.drawable.ic_calendar, content = ComposableSingletons.ownerShiftsSection))
        }
        if (owner) add(Section("Тренеры", Res.drawable.ic_users) { back -> OwnerStaffScreen(poolViewModel { OwnerViewModel(it.api) }, back) })
        else add(Section("Тренеры", Res.drawable.ic_users, content = ComposableSingletons.staffListSection))
        add(Section("Кому напомнить", Res.drawable.ic_phone, content = ComposableSingletons.whoToRemindSection))
        AdminSection.entries.forEach { s ->
            add(Section(s.title, Res.drawable.ic_check_circle) { back -> AdminSectionScreen(s, vm, back) })
        }
        add(Section("Техподдержка", Res.drawable.ic_support) { back ->
            OwnSupportScreen(poolViewModel { OwnSupportViewModel(it.api) }, back)
        })
        add(Section(GUIDES_TITLE, Res.drawable.ic_file_text, content = ComposableSingletons.guidesSection))
    }
    return RoleHome(
        sections,
        inbox = Tab("Входящие", Res.drawable.ic_tray, inbox = true) { AdminCertificatesScreen(vm) { go.tab(0) } },
        search = searchSection(if (owner) "owner" else "admin", userId, go.toast) {
            staffSearchJump(it, vm, sections, owner, go)
        },
    )
}

/** Разделы тренера; вкладка «Сегодня» — тренировки дня. */
@Composable
private fun coachHome(userId: String?, go: SearchGo): RoleHome {
    val vm = poolViewModel { CoachViewModel(it.api, it.session, it.marks, it.shifts) }
    val requests = poolViewModel { CoachRequestsViewModel(it.api) }
    val bookings = poolViewModel { LaneBookingsViewModel(it.api) }
    val myGroups: @Composable (() -> Unit) -> Unit = { back ->
        CoachSignupHost(requests) { CoachMyGroupsScreen(vm, back, { group -> requests.openForm(group) }) }
    }
    val sections = listOf(
        Section("Моё расписание", Res.drawable.ic_calendar) { back -> CoachGroupsScreen(vm, bookings, back) },
        Section("Мои группы", Res.drawable.ic_users, content = myGroups),
        Section("Добавить ребёнка", Res.drawable.ic_plus, onOpen = { requests.openForm() }, content = myGroups),
        Section("Мои заявки", Res.drawable.ic_doc) { back -> CoachSignupHost(requests) { CoachClientRequests(requests, back) } },
        Section("Передачи", Res.drawable.ic_arrows_left_right) { back -> CoachSubstitutionsScreen(vm, back) },
        Section("Журнал", Res.drawable.ic_notebook) { back -> CoachJournalScreen(vm, onBack = back) },
        Section("Не ходят", Res.drawable.ic_user_check) { back -> CoachAbsenceScreen(vm, back) },
        Section("Интеграция с другим календарём", Res.drawable.ic_calendar_blank) { back ->
            val calendar = poolViewModel { CoachCalendarViewModel(it.api) }
            CoachCalendarScreen(calendar, back, poolViewModel { CoachPersonalViewModel(it.api) })
            PoolToastHost(calendar.state.collectAsState().value.message, calendar::clearMessage)
        },
        Section("Персональные тренировки", Res.drawable.ic_calendar) { back ->
            CoachPersonalScreen(poolViewModel { CoachPersonalViewModel(it.api) }, back)
        },
        Section("Анкета", Res.drawable.ic_user_circle) { back ->
            val profile = poolViewModel { CoachProfileViewModel(it.api) }
            CoachProfileScreen(profile, back)
            PoolToastHost(profile.state.collectAsState().value.message, profile::clearMessage)
        },
        Section("Расписание чаши", Res.drawable.ic_swimming_pool) { back ->
            CoachLanesScreen(poolViewModel { CoachLanesViewModel(it.api) }, bookings, back)
        },
        Section("Забронировать дорожку", Res.drawable.ic_arrows_left_right) { back ->
            LaneBookSectionScreen(bookings, readOnly = false, onBack = back)
        },
        Section("Чаты", Res.drawable.ic_chat_circle) { back -> CoachChatScreen(vm, back) },
        Section("Техподдержка", Res.drawable.ic_support) { back ->
            OwnSupportScreen(poolViewModel { OwnSupportViewModel(it.api) }, back)
        },
        Section("Уведомления", Res.drawable.ic_tray) { back -> NotificationsFeedScreen(back) },
        Section(GUIDES_TITLE, Res.drawable.ic_file_text, content = ComposableSingletons.guidesSection),
    )
    return RoleHome(
        sections,
        inbox = Tab("Сегодня", Res.drawable.ic_calendar, inbox = true) { CoachTodayScreen(vm) },
        search = searchSection("coach", userId, go.toast) { coachSearchJump(it, vm, requests, sections, go) },
    )
}
