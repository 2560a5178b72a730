/*
 * Renders the profile and settings screen from the SettingsViewModel's state flow. On entry it
 * asks the model to refresh, then shows a loading box, the loaded profile, or an error with a
 * retry button. Remembered local flags open the profile, password and logout dialogs, while the
 * deletion dialogs open from model state (deletionView and eraseAt). Dialog input goes back to the
 * model through callbacks. The one-shot flags passwordChanged and profileSaved are handled by
 * effects that close the dialog and then acknowledge the flag to the model. Plain helpers decide
 * which roles can be switched to and whether an email passes a basic format check.
 */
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneForServer
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolField
import androidx.compose.ui.text.input.VisualTransformation
import ru.pelvovan.app.data.remote.AccountDeletionView

/**
 * Public text telling the user that the stored email receives password recovery links.
 */
const val RECOVERY_EMAIL_NOTE =
    "Понадобится, чтобы восстановить пароль, если вы его забудете: ссылка придёт на эту почту"

// Роли, которые живут только на вебе: в приложении между ними не переключаемся.
private val WEB_ONLY_ROLES = setOf("rent")

/**
 * Maps a role code to its display title. Both "admin" and "owner" give "Администратор", and an
 * unknown code is returned unchanged, so a new role shows its raw code instead of failing.
 */
fun roleTitle(role: String) = when (role) {
    "admin", "owner" -> "Администратор"
    "coach" -> "Тренер"
    "editor" -> "Редактор блога"
    "support" -> "Техподдержка"
    "client" -> "Клиент"
    "rent" -> "Аренда"
    "sauna" -> "Сауна"
    "accountant" -> "Бухгалтерия"
    else -> role
}

// Подпись текущей роли для строки «вы сейчас …»; сауна идёт отдельной формулировкой.
fun roleNow(role: String): String =
    if (role == "sauna") "в роли «Сауна»" else roleTitle(role).lowercase()

/**
 * Builds the ordered list of role buttons, or returns an empty list when switching would offer
 * nothing new. For example, roles ["client", "sauna"] with current "client" return both roles.
 * Roles ["coach", "client"] give only ["coach"], which equals the current role, so the result is
 * empty. Roles ["admin", "owner", "rent"] with current "admin" reduce to ["owner"], and that
 * counts as current, so the result is empty too.
 */
fun switchableRoles(roles: List<String>, currentRole: String): List<String> {
    // Административная роль — одна: owner перекрывает admin.
    val adminRole = when {
        "owner" in roles -> "owner"
        "admin" in roles -> "admin"
        else -> null
    }

    // Администратору или тренеру клиентскую роль отдельно не предлагаем.
    val isStaff = adminRole != null || "coach" in roles

    // The single admin-type role goes in first, so whenever one exists it leads the list; the
    // other roles keep their input order.
    val base = buildList {
        adminRole?.let { add(it) }
        // distinct() makes a role code listed twice produce a single button.
        roles.distinct()
            .filter {
                // owner and admin are dropped here because one of them was already added above;
                // web-only roles and, for staff, the client role are dropped as well.
                it != "owner" && it != "admin" &&
                    it !in WEB_ONLY_ROLES &&
                    !(isStaff && it == "client")
            }
            .forEach { add(it) }
    }
    // При наличии owner текущую роль admin считаем owner'ом; список нужен,
    // только если в нём есть роль, отличная от текущей.
    val current = if (currentRole == "admin" && adminRole == "owner") "owner" else currentRole
    // Also returns empty when base itself is empty, because any() on an empty list is false.
    return if (base.any { it != current }) base else emptyList()
}

// Пустое поле допустимо; иначе — простая проверка формата адреса.
fun emailLooksValid(value: String): Boolean {
    // Trimming first means surrounding spaces neither fail the check nor make a whitespace-only
    // input count as filled.
    val trimmed = value.trim()
    return trimmed.isEmpty() || trimmed.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
}

/**
 * The callbacks onRoleSwitched, onLoggedOut and onPasswordSet are called only as a result of model
 * actions or effects. roleLabel and rolePulse affect only the role segments; the header's role
 * list and the "Сейчас вы" line use roleTitle and roleNow directly.
 */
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
    // Collection follows the lifecycle, so the screen recomposes from the model's latest snapshot
    // only while it is at least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // These three dialog flags live in remember rather than in the model, so they are lost when
    // the screen leaves composition.
    var changing by remember { mutableStateOf(false) }
    var editingProfile by remember { mutableStateOf(false) }
    var loggingOut by remember { mutableStateOf(false) }

    // The Unit key runs this effect once each time the screen enters composition, reloading the
    // profile every time it is opened.
    LaunchedEffect(Unit) { viewModel.refresh() }

    // После успешной смены пароля закрываем диалог и сообщаем наверх.
    LaunchedEffect(state.passwordChanged) {
        // The guard is needed because the effect also runs on first composition and again after
        // the flag resets to false. The order is: close the dialog, notify the caller, then
        // acknowledge. Acknowledging resets the flag, which re-runs the effect with false and does
        // nothing.
        if (state.passwordChanged) {
            changing = false
            onPasswordSet()
            viewModel.passwordChangeShown()
        }
    }
    // Same one-shot pattern as above for the profile dialog, without an outward callback.
    LaunchedEffect(state.profileSaved) {
        if (state.profileSaved) {
            editingProfile = false
            viewModel.profileSavedShown()
        }
    }

    if (editingProfile) {
        // Fields are prefilled from the loaded profile, and the phone is passed as digits.
        // ProfileDialog remembers these values once, so changes to state.me while the dialog is
        // open do not reset what the user typed.
        ProfileDialog(busy = state.saving,
            lastName = state.me?.lastName.orEmpty(),
            firstName = state.me?.firstName.orEmpty(),
            email = state.me?.email.orEmpty(),
            phone = phoneDigits(state.me?.phone.orEmpty()),
            error = state.profileError,
            onSave = { last, first, email, phone, age ->
                viewModel.saveProfile(last, first, email, phone, age)
            },
            onClose = { closeProfileEditor(viewModel, setEditing = { editingProfile = it }) })
    }

    // min = 4 drives both the local length check and the hint wording ("четырёх") inside
    // PasswordDialog.
    if (changing) {
        PasswordDialog(busy = state.saving, min = 4, error = state.passwordError, onSave = { old, new ->
            viewModel.changePassword(old, new)
        }, onClose = { closePasswordEditor(viewModel, setChanging = { changing = it }) })
    }

    // A non-null eraseAt means the account has been deleted. A blank value falls back to the
    // 30-day wording instead of a formatted date. Both dismissing the dialog and tapping the
    // button hand onLoggedOut to finishDeletion.
    state.eraseAt?.let { at ->
        val until = if (at.isNotBlank()) " до ${formatDate(at)}" else " в течение 30 дней"
        PoolDialog(title = "Аккаунт удалён",
            onDismiss = { viewModel.finishDeletion(onLoggedOut) },
            { PoolButton("Понятно", onClick = { viewModel.finishDeletion(onLoggedOut) }) }) {
            Text("Вход закрыт. Данные удалим$until; останется то, что клуб обязан хранить по закону — " + "оплаты в бухгалтерских документах, переписка с администратором и журнал действий.\n\n" + "Удалили случайно — позвоните в бассейн, пока данные не стёрты.",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp)
        }
    }
    // The deletion dialog is open while the model exposes a deletionView; closing it goes through
    // the model rather than a local flag.
    state.deletionView?.let { flow ->
        AccountDeleteDialog(flow,
            busy = state.saving,
            error = state.deletionError,
            onDelete = { password -> viewModel.deleteAccount(password) },
            onClose = { viewModel.closeDeletion() })
    }
    // Logout confirmation. The button clears the local flag before asking the model to log out
    // with onLoggedOut.
    if (loggingOut) {
        PoolDialog(title = "Выйти из приложения?",
            onDismiss = { loggingOut = false },
            {
                PoolButton("Выйти", onClick = {
                    loggingOut = false
                    viewModel.logout(onLoggedOut)
                })
            }) {
            Text("Придётся войти заново по номеру и паролю.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            // Несданные отметки при выходе теряются — покажем, сколько их не ушло на сервер.
            val pendingMarks by viewModel.pendingMarks.collectAsStateWithLifecycle()
            // The warning appears only for a positive count. plural chooses the word form from the
            // count, for example 3 gives "отметки не ушли" and 5 gives "отметок не ушло".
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

    // The whole screen scrolls as one column; only the header gets the horizontal screen padding
    // here.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader("Профиль", onBack = onBack)
        }
        when {
            // loading is checked before me, so a refresh shows the spinner even when a profile is
            // already loaded.
            state.loading -> Box(Modifier.fillMaxWidth().height(160.dp)) { Loading() }

            state.me != null -> {
                // The branch condition has just checked that state.me is non-null.
                val me = state.me!!
                // Шапка: аватар-инициал, имя, телефон и роли; справа — «Изменить».
                Row(Modifier.fillMaxWidth().padding(PoolScreenPadding, 6.dp, 12.dp, 16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The initial avatar and the name both come from fullName.
                    AvatarInitial(me.fullName, size = 52.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(me.fullName, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                        // Телефон и роли через точку; пустые части пропускаем.
                        val who = listOf(
                            formatPhone(me.phone),
                            me.roles.map { roleTitle(it).lowercase() }.distinct().joinToString(" · "),
                        ).filter { it.isNotBlank() }.joinToString(" · ")
                        // For example, roles ["admin", "owner"] both map to "администратор",
                        // distinct keeps one, and the line becomes phone · администратор. A part
                        // that comes out blank is dropped, so no stray separator appears.
                        Text(who, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                    }
                    // Opens the same profile dialog as the email row does.
                    PoolButton("Изменить",
                        onClick = { editingProfile = true },
                        variant = PoolButtonVariant.Ghost,
                        compact = true)
                }

                // Блок ролей — только если есть, на что переключиться.
                val roles = switchableRoles(me.roles, me.role)
                // The selected value repeats the admin-to-owner mapping from switchableRoles, so
                // an admin whose list contains "owner" sees the owner button selected.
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
                            // chunked(2) puts up to two roles in each row. Every row's segment
                            // receives the same current value, so at most one button in the whole
                            // block looks selected. Tapping the current role does nothing.
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                PoolSegment(rowRoles,
                                    current,
                                    roleLabel,
                                    { r -> if (r != current) viewModel.switchRole(r, onRoleSwitched) },
                                    Modifier.weight(1f),
                                    true,
                                    roleColor = rolePulse)
                                // A lone last role gets a spacer of equal weight, so it stays half
                                // width like the paired buttons. For example, three roles give
                                // rows [a, b] and [c, spacer].
                                if (rowRoles.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        // roleNow yields "в роли «Сауна»" for sauna and the lowercased title
                        // otherwise, for example "тренер" for coach.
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
                        // The italic warning appears only while the account still has its default
                        // password; "Сменить" is shown either way.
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

                // Bottom area: logout for everyone, account deletion for clients only, then the
                // app version.
                Column(Modifier.padding(PoolScreenPadding, 20.dp, PoolScreenPadding, 24.dp)) {
                    PoolButton("Выйти из приложения",
                        onClick = { loggingOut = true },
                        variant = PoolButtonVariant.Secondary,
                        fullWidth = true)
                    // Удаление аккаунта — только у клиента.
                    if (state.me?.role == "client") {
                        Spacer(Modifier.height(10.dp))
                        // Asks the model to load the deletion view; the dialog appears once
                        // state.deletionView is set.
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
                text = state.info?.takeIf { it.isNotBlank() }
                    ?: "Проверьте связь с бассейном",
                onRetry = viewModel::refresh)
        }
    }
}

private fun readFlagA(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagC(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun dismissFlagB(model: SettingsViewModel, state: MutableState<Boolean>) {
    writeFlagB(state, false)
    model.clearMessage()
}

// A fixed-width label followed by the field content filling the rest of the row.
@Composable
private fun FieldRow(label: String, content: @Composable ColumnScope.() -> Unit) {
    // The label has a fixed 96.dp width so values in consecutive rows line up. The content column
    // takes the rest of the row, and its ColumnScope lets callers stack extra text under the main
    // value.
    Row(modifier = Modifier.fillMaxWidth().poolBlock(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Text(label,
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            modifier = Modifier.width(96.dp))
        Column(modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content)
    }
}

private fun logoutAndClose(model: SettingsViewModel, onLogout: () -> Unit, state: MutableState<Boolean>) {
    writeFlagC(state, false)
    model.logout(onLogout)
}

@Composable
private fun LogoutButtons(model: SettingsViewModel, onLogout: () -> Unit, state: MutableState<Boolean>) {
    PoolButton("Отмена", { writeFlagC(state, false) }, PoolButtonVariant.Secondary)
    PoolButton("Выйти", { logoutAndClose(model, onLogout, state) }, destructive = true)
}

private fun dismissFlagA(model: SettingsViewModel, state: MutableState<Boolean>) {
    writeFlagA(state, false)
    model.clearMessage()
}

/**
 * Hides the profile dialog, then asks the model to clear its message; this is the dialog's cancel
 * and dismiss action.
 */
private fun closeProfileEditor(model: SettingsViewModel, setEditing: (Boolean) -> Unit) {
    setEditing(false)
    model.clearMessage()
}

/**
 * Same as above for the password dialog.
 */
private fun closePasswordEditor(model: SettingsViewModel, setChanging: (Boolean) -> Unit) {
    setChanging(false)
    model.clearMessage()
}

@Composable
private fun EmailRow(email: String?, onEdit: () -> Unit) {
    // A null or whitespace-only email shows the italic "не указана" and an "Указать" button;
    // otherwise the trimmed address appears with "Сменить".
    val shown = email?.trim().orEmpty()
    FieldRow("Почта") {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (shown.isNotEmpty()) {
                Text(shown, fontSize = 14.sp, lineHeight = 19.sp, color = Ink)
            } else {
                Text(
                    "не указана", fontSize = 13.5.sp, lineHeight = 18.sp,
                    fontStyle = FontStyle.Italic, color = Magenta700,
                )
            }
            PoolButton(
                if (shown.isEmpty()) "Указать" else "Сменить", onEdit,
                PoolButtonVariant.Secondary, compact = true,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Понадобится, чтобы восстановить пароль, если вы его забудете: ссылка придёт на эту почту",
            fontSize = 13.sp, lineHeight = 17.sp, color = Neutral700,
        )
    }
}

/**
 * Модалка «Ваши данные»: фамилия, имя, почта и телефон в редактируемом виде
 * и кнопка «Сохранить». Телефон и пароль отправляются только при смене
 * телефона; иначе вместо них передаётся null.
 */
@Composable
private fun ProfileDialog(
    busy: Boolean,
    lastName: String,
    firstName: String,
    email: String,
    phone: String,
    error: String?,
    onSave: (last: String, first: String, email: String, phone: String?, password: String?) -> Unit,
    onClose: () -> Unit,
) {
    // Each field is held as a MutableState so ProfileDialogContent can write to it directly. The
    // remember calls have no keys, so the initial values are captured once per dialog opening.
    val lastState = remember { mutableStateOf(lastName) }
    var last by lastState
    val firstState = remember { mutableStateOf(firstName) }
    var first by firstState
    val mailState = remember { mutableStateOf(email) }
    var mail by mailState
    val phoneHolder = remember { mutableStateOf(phone) }
    var phoneState by phoneHolder
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    // Compares against the phone the dialog was opened with. Typing the original number back makes
    // this false again, which hides the password field, although any typed password is kept.
    val phoneChanged = phoneState != phone

    // Поднимается, если при сохранении почта не прошла проверку
    val emailTouchedState = remember { mutableStateOf(false) }
    var emailTouched by emailTouchedState
    // The lambda reads last, first, mail, phoneState and password through their delegated states
    // at call time, so it sees the latest text even though only phoneChanged and onSave are keys.
    val save = remember(phoneChanged, onSave) {
        {
            // An invalid email only raises the flag and sends nothing. The flag is cleared again
            // by the next edit of the email field.
            if (!emailLooksValid(mail)) {
                emailTouched = true
            } else if (phoneChanged) {
                onSave(
                    last, first, mail,
                    phoneForServer(phoneState),
                    password,
                )
            } else {
                // When the phone is unchanged, neither the phone nor the password is sent.
                onSave(last, first, mail, null, null)
            }
        }
    }
    // Save needs at least one non-blank name. After a phone change it also needs a complete phone
    // and a non-empty password. The email is not part of this check; it is validated on tap
    // instead.
    PoolDialog(
        title = "Ваши данные",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton(
                "Сохранить", save,
                enabled = !busy &&
                    (last.isNotBlank() || first.isNotBlank()) &&
                    (!phoneChanged || (phoneComplete(phoneState) && password.isNotEmpty())),
            )
        },
    ) {
        ProfileDialogContent(phoneChanged, error, lastState, firstState, mailState, emailTouchedState, phoneHolder, passwordState)
    }
}

// Поля диалога профиля; состояние полей хранит сам ProfileDialog.
@Composable
private fun ColumnScope.ProfileDialogContent(
    phoneChanged: Boolean,
    error: String?,
    lastName: MutableState<String>,
    firstName: MutableState<String>,
    email: MutableState<String>,
    emailInvalid: MutableState<Boolean>,
    phone: MutableState<String>,
    currentPassword: MutableState<String>,
) {
    // weight(1f, false) lets the fields shrink to the space the dialog has and scroll, without
    // claiming extra height.
    Column(
        Modifier
            .weight(1f, false)
            .verticalScroll(rememberScrollState()),
    ) {
        PoolField(
            value = lastName.value,
            onValueChange = { lastName.value = it },
            label = "Фамилия",
        )
        Spacer(Modifier.height(10.dp))
        PoolField(
            value = firstName.value,
            onValueChange = { firstName.value = it },
            label = "Имя",
        )
        Spacer(Modifier.height(10.dp))
        // Any edit to the email clears the invalid flag, so the typo message disappears as soon as
        // the user types.
        PoolField(
            value = email.value,
            onValueChange = {
                email.value = it
                emailInvalid.value = false
            },
            label = "Электронная почта",
            keyboardType = KeyboardType.Email,
            hint = "Понадобится, чтобы восстановить пароль, если вы его забудете: ссылка придёт на эту почту",
            error = if (emailInvalid.value) {
                "Похоже, в адресе опечатка: нужен вид name@mail.ru"
            } else {
                null
            },
        )
        Spacer(Modifier.height(10.dp))
        PhoneField(
            value = phone.value,
            onValueChange = { phone.value = it },
            // Телефон тут и есть логин: подсказка предупреждает о смене входа ещё до сохранения.
            label = "Телефон — он же вход",
            supportingText = if (phoneChanged) {
                "Номер для входа изменится; на других устройствах придётся войти заново."
            } else {
                null
            },
        )
        // The password field exists only while the phone differs from its starting value, matching
        // the save rule in ProfileDialog.
        if (phoneChanged) {
            // Телефон-логин: его смена ломает вход, поэтому подтверждаем личность паролем.
            Spacer(Modifier.height(10.dp))
            PoolField(
                value = currentPassword.value,
                onValueChange = { currentPassword.value = it },
                label = "Текущий пароль",
                keyboardType = KeyboardType.Password,
                visualTransformation = PasswordVisualTransformation(),
            )
        }
        // The error text comes from the caller and is shown below all fields.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                error,
                color = Magenta700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

@Composable
private fun AccountDeleteDialog(
    view: AccountDeletionView,
    busy: Boolean,
    error: String?,
    onDelete: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Password text and the show/hide toggle are local to this dialog and start empty and hidden
    // each time it opens.
    val password = remember { mutableStateOf("") }
    val reveal = remember { mutableStateOf(false) }
    // While busy, outside dismissal is ignored and Cancel is disabled. The delete button exists
    // only when canDelete is true, and it is enabled by a non-empty password.
    PoolDialog(
        title = "Удалить учётную запись?",
        onDismiss = { if (!busy) onClose() },
        actions = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
            if (view.canDelete) PoolButton(
                text = "Удалить аккаунт",
                onClick = { onDelete(password.value) },
                destructive = true,
                enabled = password.value.isNotEmpty() && !busy,
            )
        },
        content = {
            if (!view.canDelete) {
                // With no refusal text from the view, a fixed line is shown. return@PoolDialog
                // leaves the content lambda, so warnings and the password field are skipped.
                Text(view.refusal ?: "Эту учётную запись удаляет клуб.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
                return@PoolDialog
            }
            view.warnings.forEachIndexed { i, warning ->
                if (i > 0) Spacer(Modifier.height(8.dp))
                // The first warning is drawn in Ink and the rest in Neutral700, with 8.dp between
                // them.
                Text(
                    warning,
                    color = if (i == 0) Ink else Neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            }
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = password.value,
                onValueChange = { password.value = it },
                label = "Пароль",
                keyboardType = KeyboardType.Password,
                hint = "Спрашиваем, чтобы аккаунт не удалили с вашего незакрытого телефона",
                visualTransformation = if (reveal.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailing = {
                    PoolButton(
                        text = if (reveal.value) "Скрыть" else "Показать",
                        onClick = { reveal.value = !reveal.value },
                        variant = PoolButtonVariant.Ghost,
                        compact = true,
                    )
                },
            )
            // A blank error message is not shown.
            error?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Magenta700, fontSize = 14.sp, lineHeight = 19.sp)
            }
        },
    )
}

/** Диалог смены пароля: текущий и новый пароль, длина нового проверяется локально по [min]. */
@Composable
private fun PasswordDialog(
    busy: Boolean,
    min: Int,
    error: String?,
    onSave: (current: String, next: String) -> Unit,
    onClose: () -> Unit,
) {
    // Both fields start empty each time the dialog opens; one reveal toggle controls both fields.
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val reveal = remember { mutableStateOf(false) }
    // An empty field does not count as too short, so the error appears only after the user starts
    // typing.
    val tooShort = next.value.isNotEmpty() && next.value.length < min
    // With min = 4, "abc" is too short and cannot be saved, while "abcd" can once the current
    // password is filled. The hint reads "Не короче четырёх символов", and a min not in the table,
    // such as 6, gives "Не короче 6 символов".
    val canSave = current.value.isNotEmpty() && next.value.length >= min && !busy
    val hint = "Не короче ${
        when (min) {
            4 -> "четырёх"
            8 -> "восьми"
            else -> min.toString()
        }
    } символов"
    // A caller error takes precedence over the local length message, because error is tried first
    // in the new-password field.
    PoolDialog(
        title = "Сменить пароль",
        onDismiss = { if (!busy) onClose() },
        actions = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
            PoolButton("Сохранить", onClick = { onSave(current.value, next.value) }, enabled = canSave)
        },
        content = {
            PoolField(
                value = current.value,
                onValueChange = { current.value = it },
                label = "Текущий пароль",
                singleLine = true,
                keyboardType = KeyboardType.Password,
                visualTransformation = if (reveal.value) VisualTransformation.None else PasswordVisualTransformation(),
            )
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = next.value,
                onValueChange = { next.value = it },
                label = "Новый пароль",
                singleLine = true,
                keyboardType = KeyboardType.Password,
                hint = hint,
                error = error ?: if (tooShort) "Пароль слишком короткий" else null,
                visualTransformation = if (reveal.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailing = {
                    PoolButton(
                        text = if (reveal.value) "Скрыть" else "Показать",
                        onClick = { reveal.value = !reveal.value },
                        variant = PoolButtonVariant.Ghost,
                        compact = true,
                    )
                },
            )
        },
    )
}
