package ru.pelvovan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ru.pelvovan.app.BuildSettings
import ru.pelvovan.app.core.design.AvatarInitial
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.ui.client.MaxBotProfileRow

@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onRoleSwitched: () -> Unit,
    onLoggedOut: () -> Unit,
    onBack: (() -> Unit)? = null,
    onPasswordSet: () -> Unit = {},
    roleLabel: (String) -> String = { roleTitle(it) },
    rolePulse: (String) -> Pair<Color, Color>? = { null },
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var changing by remember { mutableStateOf(false) }
    var editingProfile by remember { mutableStateOf(false) }
    var loggingOut by remember { mutableStateOf(false) }

    // Keyed on Unit, so the profile is refreshed once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }

    // После успешной смены пароля закрываем диалог и сообщаем наверх.
    LaunchedEffect(state.passwordChanged) {
        if (state.passwordChanged) {
            changing = false
            onPasswordSet()
            // Clearing the flag lets the next successful change set it to true again, which
            // restarts this effect.
            viewModel.passwordChangeShown()
        }
    }
    LaunchedEffect(state.profileSaved) {
        if (state.profileSaved) {
            editingProfile = false
            // Cleared for the same reason, so a later save closes the dialog again.
            viewModel.profileSavedShown()
        }
    }

    if (editingProfile) {
        ProfileDialog(busy = state.busy,
            lastName = state.me?.lastName.orEmpty(),
            firstName = state.me?.firstName.orEmpty(),
            email = state.me?.email.orEmpty(),
            phoneDigits = phoneDigits(state.me?.phone.orEmpty()),
            error = state.profileError,
            onSave = { last, first, email, phone, age ->
                viewModel.saveProfile(last, first, email, phone, age)
            },
            onDismiss = { closeProfileEditor(viewModel, setEditing = { editingProfile = it }) })
    }

    if (changing) {
        // The password dialog gets a minimum length of 4 characters.
        PasswordDialog(busy = state.busy, minLen = 4, error = state.passwordError, onSubmit = { old, new ->
            viewModel.changePassword(old, new)
        }, onDismiss = { closePasswordEditor(viewModel, setChanging = { changing = it }) })
    }

    // A non-null deletedAt keeps this dialog up. A blank value has no date to format, so the text
    // falls back to the 30-day wording.
    state.deletedAt?.let { at ->
        val until = if (at.isNotBlank()) " до ${formatDate(at)}" else " в течение 30 дней"
        // Both dismissing the dialog and pressing the button go through finishDeletion, so every
        // way out of this dialog leads to logout.
        PoolDialog(title = "Аккаунт удалён",
            onDismiss = { viewModel.finishDeletion(onLoggedOut) },
            { PoolButton("Понятно", onClick = { viewModel.finishDeletion(onLoggedOut) }) }) {
            Text("Вход закрыт. Данные удалим$until; останется то, что клуб обязан хранить по закону — " + "оплаты в бухгалтерских документах, переписка с администратором и журнал действий.\n\n" + "Удалили случайно — позвоните в бассейн, пока данные не стёрты.",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp)
        }
    }
    state.deletion?.let { flow ->
        AccountDeleteDialog(flow,
            busy = state.busy,
            error = state.deleteError,
            onSubmit = { password -> viewModel.deleteAccount(password) },
            onDismiss = { viewModel.closeDeletion() })
    }
    if (loggingOut) {
        PoolDialog(title = "Выйти из приложения?",
            onDismiss = { loggingOut = false },
            {
                // The confirm dialog is closed first, and then logout runs and hands onLoggedOut
                // to the view model.
                PoolButton("Выйти", onClick = {
                    loggingOut = false
                    viewModel.logout(onLoggedOut)
                })
            }) {
            Text("Придётся войти заново по номеру и паролю.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            // Несданные отметки при выходе теряются — покажем, сколько их не ушло на сервер.
            val pendingMarks by viewModel.pendingMarks.collectAsStateWithLifecycle()
            // The warning appears only when at least one mark is waiting. plural picks the word
            // form from the count, for example 1 отметка, 3 отметки, 5 отметок.
            if (pendingMarks > 0) {
                Spacer(Modifier.height(10.dp))
                Text("${plural(pendingMarks,
                    "отметка не ушла",
                    "отметки не ушли",
                    "отметок не ушло")} на сервер — связи нет, и выход их сотрёт. " + "Дождитесь интернета: с открытым приложением они уйдут сами.",
                    color = Magenta700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp)
            }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader("Профиль", onBack = onBack)
        }
        when {
            // Loading is checked before the profile, so the spinner replaces an already loaded
            // profile while a refresh runs.
            state.loading -> Box(Modifier.fillMaxWidth().height(160.dp)) { Loading() }

            state.me != null -> {
                // The null check above cannot smart-cast a delegated state property, so the
                // profile is read once into a local here.
                val me = state.me!!
                // Шапка: аватар-инициал, имя, телефон и роли; справа — «Изменить».
                Row(Modifier.fillMaxWidth().padding(PoolScreenPadding, 6.dp, 12.dp, 16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    AvatarInitial(me.fullName, size = 52.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(me.fullName, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                        // Телефон и роли через точку; пустые части пропускаем.
                        val who = listOf(
                            formatPhone(me.phone),
                            me.roles.map { roleTitle(it).lowercase() }.distinct().joinToString(" · "),
                        ).filter { it.isNotBlank() }.joinToString(" · ")
                        Text(who, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                    }
                    PoolButton("Изменить",
                        onClick = { editingProfile = true },
                        variant = PoolButtonVariant.Ghost,
                        compact = true)
                }

                // Блок ролей — только если есть, на что переключиться.
                val roles = switchableRoles(me.roles, me.role)
                if (roles.isNotEmpty()) {
                    // Администратор, которому доступна роль руководителя, видит выбранной «руководитель».
                    val current =
                        if (me.role == "admin" && "owner" in roles) "owner" else me.role
                    Column(Modifier.fillMaxWidth().poolBlock()) {
                        Text("Роль", color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                        Spacer(Modifier.height(6.dp))
                        // Кнопки в две колонки.
                        roles.chunked(2).forEachIndexed { i, rowRoles ->
                            if (i > 0) Spacer(Modifier.height(6.dp))
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                PoolSegment(rowRoles,
                                    current,
                                    roleLabel,
                                    { r -> if (r != current) viewModel.switchRole(r, onRoleSwitched) },
                                    Modifier.weight(1f),
                                    true,
                                    roleColor = rolePulse)
                                // On an odd last row the spacer takes the second half, so the lone
                                // button keeps the same width as the buttons above it.
                                if (rowRoles.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        Text("Сейчас вы ${roleNow(current)}. Нажмите другую роль — экраны переключатся сразу " + "и на всех ваших устройствах.",
                            color = Neutral700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp)
                    }
                }

                // Почта — строкой-полем; по тапу открывается тот же диалог профиля.
                EmailRow(me.email) { editingProfile = true }

                // Пароль — в виде поля, как у остальных настроек: значение + «Сменить».
                FieldRow(
                    "Пароль",
                ) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (me.passwordIsDefault) Text("стоит выданный по умолчанию",
                            color = Magenta700,
                            fontSize = 13.5.sp,
                            fontStyle = FontStyle.Italic,
                            lineHeight = 18.sp)
                        PoolButton("Сменить",
                            onClick = { changing = true },
                            variant = PoolButtonVariant.Secondary,
                            compact = true)
                    }
                }

                // Привязка MAX — только у клиента.
                if (me.role == "client") {
                    MaxBotProfileRow()
                }

                Column(Modifier.padding(PoolScreenPadding, 20.dp, PoolScreenPadding, 24.dp)) {
                    PoolButton("Выйти из приложения",
                        onClick = { loggingOut = true },
                        variant = PoolButtonVariant.Secondary,
                        fullWidth = true)
                    // Удаление аккаунта — только у клиента.
                    if (state.me?.role == "client") {
                        Spacer(Modifier.height(10.dp))
                        PoolButton("Удалить аккаунт",
                            onClick = { viewModel.openDeletion() },
                            variant = PoolButtonVariant.Ghost,
                            fullWidth = true)
                    }
                    Spacer(Modifier.height(14.dp))
                    Text("Приложение «Касатка», версия ${BuildSettings.appVersion}",
                        color = Neutral700,
                        fontSize = 12.5.sp,
                        lineHeight = 17.sp)
                }
            }

            else -> ErrorState(title = "Профиль не загрузился",
                message = state.error?.takeIf { it.isNotBlank() }
                    ?: "Проверьте связь с бассейном",
                onRetry = viewModel::refresh)
        }
    }
}
