package ru.pelvovan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.HomeTile
import ru.pelvovan.app.core.design.HomeTiles
import ru.pelvovan.app.core.design.InboxBadge
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_swimming_pool
import ru.pelvovan.app.resources.ic_user_circle
import ru.pelvovan.app.ui.auth.AuthScreen
import ru.pelvovan.app.ui.client.PushTap
import ru.pelvovan.app.ui.common.SiteNoticeBanner
import ru.pelvovan.app.ui.settings.SettingsScreen
import ru.pelvovan.app.ui.settings.SettingsViewModel

/** Что у роли на главной: разделы-плитки, вкладка «входящие», поиск и полоса над плитками. */
internal class RoleHome(
    val sections: List<Section>,
    val inbox: Tab? = null,
    val search: Section? = null,
    val bar: (@Composable () -> Unit)? = null,
)

/** Корень приложения: без входа — экран входа, со входом — дом роли. */
@Composable
fun PoolApp() {
    val pool = LocalPool.current
    val signedIn by pool.session.signedIn.collectAsState(initial = null)
    val owner by pool.session.ownerFlow.collectAsState(initial = null)
    // Пароль, выданный бассейном: после входа показываем предупреждение и ведём в «Профиль».
    var passwordNotice by rememberSaveable { mutableStateOf(false) }
    val role = owner?.first
    if (signedIn == false) {
        AuthScreen(onSignedIn = { passwordNotice = it })
    } else if (signedIn == true && role != null) {
        val userId = owner?.second
        val models = remember(userId, role) { pool.models.ownerFor(userId, role) }
        CompositionLocalProvider(LocalViewModelStoreOwner provides models) {
            key(userId, role) { RoleScreen(role, userId, passwordNotice) { passwordNotice = false } }
        }
    }
}

@Composable
private fun RoleScreen(role: String, userId: String?, passwordNotice: Boolean, noticeShown: () -> Unit) {
    val pool = LocalPool.current
    var open by remember { mutableStateOf<Section?>(null) }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var toast by remember { mutableStateOf<String?>(null) }
    val go = remember {
        SearchGo(
            open = { it.onOpen(); open = it },
            tab = { open = null; tab = it },
            profile = { open = null; tab = Int.MAX_VALUE },
            toast = { toast = it },
        )
    }
    val fresh = poolViewModel { TileFreshViewModel(it.api) }
    val freshMap by fresh.fresh.collectAsState()
    val waitingMap by fresh.waiting.collectAsState()
    LaunchedEffect(Unit) {
        fresh.load()
        if (pool.models.claimPushSync()) syncPushToken(pool.api, role)
    }
    val home = roleHome(role, userId, go)
    val openSection = { s: Section ->
        fresh.seen(s.title)
        s.onOpen()
        open = s
    }
    OpenSaunaOnPush { home.sections.firstOrNull { it.title == SAUNA_TITLE }?.let(openSection) }
    PushTapRouting(home.sections, openSection)

    val settings = poolViewModel { SettingsViewModel(it.api, it.session, it.marks) }
    val (roleLabel, rolePulse) = saunaRoleLook()
    val tabs = buildList {
        add(Tab("Главная", Res.drawable.ic_swimming_pool) {
            HomeTab(home, role, freshMap, waitingMap, openSection)
        })
        home.inbox?.let { add(it) }
        home.search?.let { s -> add(Tab(s.title, s.icon) { s.content { tab = 0 } }) }
        add(Tab("Профиль", Res.drawable.ic_user_circle, profile = true) {
            SettingsScreen(
                viewModel = settings,
                onRoleSwitched = { open = null; tab = 0 },
                onLoggedOut = { pool.models.clear() },
                roleLabel = roleLabel,
                rolePulse = rolePulse,
            )
            PoolToastHost(settings.state.collectAsState().value.message, settings::clearMessage)
        })
    }
    val current = tab.coerceIn(0, tabs.lastIndex)

    val section = open
    if (section != null) {
        // Раздел открыт во весь экран; «назад» ведёт туда, откуда пришли.
        val back = { open = section.backTo }
        PoolBackHandler(onBack = back)
        Box(Modifier.fillMaxSize()) { section.content(back) }
    } else {
        PoolBackHandler(enabled = current != 0) { tab = 0 }
        Scaffold(
            bottomBar = {
                NavigationBar {
                    tabs.forEachIndexed { i, t ->
                        NavigationBarItem(
                            selected = i == current,
                            onClick = { tab = i },
                            icon = {
                                BadgedBox(badge = { if (t.inbox && InboxBadge.count > 0) Badge { Text("${InboxBadge.count}") } }) {
                                    Icon(painterResource(t.icon), contentDescription = null)
                                }
                            },
                            label = { Text(t.title) },
                        )
                    }
                }
            },
        ) { padding -> Box(Modifier.padding(padding).fillMaxSize()) { tabs[current].content() } }
    }
    PoolToastHost(message = toast, onDismiss = { toast = null })
    if (passwordNotice) {
        PoolDialog(
            title = "Смените пароль",
            onDismiss = noticeShown,
            actions = {
                PoolButton(text = "Открыть профиль", onClick = { noticeShown(); open = null; tab = Int.MAX_VALUE })
            },
            content = ComposableSingletons.passwordNoticeText,
        )
    }
}

/** Главная вкладка: обновление, объявление сайта, полоса роли и плитки разделов. */
@Composable
private fun HomeTab(
    home: RoleHome,
    role: String,
    fresh: Map<String, Int>,
    waiting: Map<String, Int>,
    open: (Section) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PoolScreenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppUpdateButton()
        SiteNoticeBanner()
        home.bar?.invoke()
        HomeTiles(
            home.sections.map { s ->
                HomeTile(
                    title = s.title,
                    icon = s.icon,
                    badge = s.badge,
                    fresh = fresh[s.title] ?: 0,
                    waiting = waiting[s.title] ?: 0,
                    art = tileArt(role, s.title),
                    onClick = { open(s) },
                )
            },
        )
    }
}

/** Кнопка обновления: есть релиз новее — качаем APK в фоне (AppUpdateWorker). */
@Composable
private fun AppUpdateButton() {
    val pool = LocalPool.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var version by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf(AppUpdateStatus.Available) }
    LaunchedEffect(Unit) { version = pool.updates.newerRelease()?.version }
    val v = version ?: return
    val action = AppUpdateAction(v, status) {
        if (status == AppUpdateStatus.Downloading || status == AppUpdateStatus.Ready) return@AppUpdateAction
        scope.launch {
            val request = OneTimeWorkRequestBuilder<AppUpdateWorker>()
                .setInputData(
                    workDataOf(
                        "version" to v,
                        "server" to pool.session.server(),
                        "user" to pool.session.userId().orEmpty(),
                    ),
                ).build()
            val work = WorkManager.getInstance(context)
            work.enqueue(request)
            status = AppUpdateStatus.Downloading
            work.getWorkInfoByIdFlow(request.id).collect { info ->
                when (info?.state) {
                    WorkInfo.State.SUCCEEDED -> status = AppUpdateStatus.Ready
                    WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> status = AppUpdateStatus.Failed
                    else -> Unit
                }
            }
        }
    }
    PoolButton(
        text = when (action.status) {
            AppUpdateStatus.Available -> "Обновить до ${action.version}"
            AppUpdateStatus.Downloading -> "Скачиваем ${action.version}…"
            AppUpdateStatus.Ready -> "Версия ${action.version} скачана — установите из уведомления"
            AppUpdateStatus.Failed -> "Не скачалось — повторить"
        },
        onClick = action.onClick,
        fullWidth = true,
    )
}

/** Тап по пушу открывает раздел, о котором пуш: ленту уведомлений или расписание. */
@Composable
private fun PushTapRouting(sections: List<Section>, open: (Section) -> Unit) {
    val tapped by PushTap.type.collectAsState()
    LaunchedEffect(tapped) {
        val type = tapped ?: return@LaunchedEffect
        if (type == SAUNA_PUSH) return@LaunchedEffect
        val titles = if (type == PushTap.FEED || PushTap.date == null) listOf("Уведомления") else SCHEDULE_TITLES
        val target = sections.firstOrNull { it.title in titles }
        PushTap.consume()
        target?.let(open)
    }
}

private val SCHEDULE_TITLES = listOf("Расписание", "Моё расписание", "Тренировки")
