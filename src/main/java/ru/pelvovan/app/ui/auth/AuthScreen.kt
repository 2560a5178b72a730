/*
 * Renders the phone-and-password sign-in screen and the forgot-password dialog, and holds the date
 * and birth-digit helpers the recovery flow uses. AuthScreen reads two flows from AuthViewModel:
 * `state` drives the login form and `forgot` drives the dialog. Each input and button sends its
 * event back to the model, and the model sends the result of login through `onSignedIn`. The
 * screen keeps the dialog's visibility in a local flag and flips it together with
 * `model.openForgot()` and `model.closeForgot()`, so the two must stay paired. The dialog has two
 * modes: email only, or verify, which also asks for passport and birth digits.
 */
package ru.pelvovan.app.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.datelineToday
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.resources.logo_kasatka

/**
 * Вход по телефону и паролю. «Забыли пароль?» открывает диалог восстановления.
 */
@Composable
fun AuthScreen(
    onSignedIn: (isPhoneActive: Boolean) -> Unit,
    model: AuthViewModel = run {
        // The pool is read here, inside composition, because LocalPool is a composition local. The
        // `viewModel` initializer only runs when the current ViewModelStoreOwner holds no
        // AuthViewModel yet, so api and session are bound once per owner.
        val pool = LocalPool.current
        viewModel { AuthViewModel(pool.api, pool.session) }
    },
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Uses plain `remember`, so the password reveal resets to hidden after the activity is
    // recreated. `showForgot` uses `rememberSaveable`, so an open dialog survives recreation.
    var showPassword by remember { mutableStateOf(false) }
    var showForgot by rememberSaveable { mutableStateOf(false) }

    // The `forgot` flow is only collected while the dialog is shown. `onClose` clears the model
    // before hiding the dialog, so a reopened dialog starts fresh.
    if (showForgot) {
        val forgot by model.forgot.collectAsStateWithLifecycle()
        ForgotPasswordDialog(
            ui = forgot,
            onPhone = model::onForgotPhone,
            onEmail = model::onForgotEmail,
            onPassport = model::onForgotPassport,
            onBirth = model::onForgotBirth,
            onVerify = model::forgotVerify,
            onBack = model::forgotBack,
            onSend = model::sendForgot,
            onClose = { model.closeForgot(); showForgot = false },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Dateline()
        Spacer(Modifier.height(26.dp))

        Image(
            painter = painterResource(Res.drawable.logo_kasatka),
            contentDescription = "Дельфин",
            modifier = Modifier.height(96.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(14.dp))

        Text("Клуб водных видов спорта", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(26.dp))

        PhoneField(state.phone, model::onPhone, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(14.dp))

        // Bottom alignment keeps the compact show/hide button level with the bottom edge of the
        // password field, not with its label.
        Row(verticalAlignment = Alignment.Bottom) {
            PoolField(
                value = state.password,
                onValueChange = model::onPassword,
                label = "Пароль",
                modifier = Modifier.weight(1f),
                keyboardType = KeyboardType.Password,
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            )
            PoolButton(
                text = if (showPassword) "Скрыть" else "Показать",
                onClick = { showPassword = !showPassword },
                variant = PoolButtonVariant.Ghost,
                compact = true,
            )
        }
        Spacer(Modifier.height(10.dp))

        Text(
            text = "Номер и пароль — те же, что в личном кабинете на сайте. " +
                "Забыли пароль — нажмите «Забыли пароль?» внизу.",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )

        // A null or blank error draws nothing, including the spacer. So the gap before the button
        // stays at 22.dp unless there is text to show.
        state.error?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(10.dp))
            Text(
                text = it,
                color = Magenta700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        Spacer(Modifier.height(22.dp))

        // The button enables only when no request is running, the phone is complete and the
        // password is non-empty. `onSignedIn` is handed to the model, which decides when to call
        // it.
        PoolButton(
            text = "Войти",
            onClick = { model.login(onSignedIn) },
            enabled = !state.loading &&
                phoneComplete(state.phone) &&
                state.password.isNotEmpty(),
            fullWidth = true,
        )
        Spacer(Modifier.height(6.dp))
        // `openForgot()` runs before the flag is set, so the model's forgot state is prepared
        // before the dialog first collects it.
        PoolButton(
            text = "Забыли пароль?",
            onClick = { model.openForgot(); showForgot = true },
            variant = PoolButtonVariant.Ghost,
            compact = true,
        )
    }
}

@Composable
private fun Dateline() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Толстая линия по верху и тонкая по низу строки.
                val rule = 4.dp.toPx()
                // For the same reason the 1dp seam sits at `height - 0.5dp`, so it covers the last
                // pixel row exactly.
                val seam = 1.dp.toPx()
                drawLine(Ink, Offset(0f, rule / 2), Offset(size.width, rule / 2), rule)
                drawLine(
                    Ink,
                    Offset(0f, size.height - seam / 2),
                    Offset(size.width, size.height - seam / 2),
                    seam,
                )
            }
            .padding(top = 8.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "БАССЕЙН",
            color = Ink,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.1.sp,
            lineHeight = 14.sp,
        )
        // With `fill = false` the date box takes at most the remaining width and can shrink to fit
        // its text. `CenterEnd` pins the date to the right.
        Box(modifier = Modifier.weight(1f, fill = false), contentAlignment = Alignment.CenterEnd) {
            Text(
                text = datelineToday().uppercase(),
                color = Ink,
                fontSize = 11.sp,
                letterSpacing = 1.1.sp,
                lineHeight = 14.sp,
            )
        }
    }
}

/**
 * These are the exact lengths of the raw digit strings the verify button checks: 8 for birth
 * (DDMMYYYY) and 10 for passport series plus number.
 */
private const val BIRTH_DIGITS = 8
private const val PASSPORT_DIGITS = 10

private const val BIRTH_WRONG = "Такой даты нет: проверьте день, месяц и год"
private const val EMAIL_WRONG = "Почта указана неверно: нужен вид name@mail.ru"

private const val FORGOT_NOT_YET = "Восстановление пароля по почте пока не работает. " +
    "Позвоните в бассейн — администратор поставит временный пароль, и вы смените его при входе."

/**
 * Запрос восстановления пароля: `POST auth/password/forgot`.
 */
internal suspend fun ApiService.forgotPassword(request: ForgotPasswordRequest): ForgotPasswordResponse =
    this.client.post("auth/password/forgot") {
        // `body()` is typed by the declared return type, so the response is read as
        // ForgotPasswordResponse.
        setBody(request)
    }.body()

@Composable
private fun ForgotPasswordDialog(
    ui: ForgotUi,
    onPhone: (String) -> Unit,
    onEmail: (String) -> Unit,
    onPassport: (String) -> Unit,
    onBirth: (String) -> Unit,
    onVerify: () -> Unit,
    onBack: () -> Unit,
    onSend: () -> Unit,
    onClose: () -> Unit,
) {
    val answer = ui.found
    // The dialog switches to its success view only when the server answer's `state` is exactly
    // `"sent"`.
    val sent = answer?.state == "sent"
    // While a request is sending, every field, link and action is disabled.
    val enabled = !ui.sending

    PoolDialog(
        title = "Забыли пароль?",
        onDismiss = onClose,
        actions = {
            when {
                // Branch order matters: a sent answer shows "Понятно" even if verify mode is still
                // on.
                sent -> PoolButton("Понятно", onClose)
                // In verify mode the lengths are checked but the date itself is not. A 10-digit
                // passport and 8-digit birth string enable the button, even for a date like 31.02.
                ui.verify -> PoolButton(
                    text = if (ui.sending) "Отправляем…" else "Подтвердить и прислать ссылку",
                    onClick = onSend,
                    enabled = enabled &&
                        phoneComplete(ui.phone) &&
                        ui.email.isNotBlank() &&
                        ui.passport.length == PASSPORT_DIGITS &&
                        ui.birth.length == BIRTH_DIGITS,
                    maxLines = 2,
                )
                else -> PoolButton(
                    text = if (ui.sending) "Отправляем…" else "Прислать ссылку",
                    onClick = onSend,
                    enabled = enabled && phoneComplete(ui.phone) && ui.email.isNotBlank(),
                )
            }
        },
    ) {
        // Прокручиваемая часть занимает остаток высоты диалога.
        Column(
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
        ) {
            // After a successful send only the message and the hint are shown. `return@Column`
            // skips the whole form and the problem block.
            if (sent) {
                Text(
                    text = answer?.message.orEmpty(),
                    color = Ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Откройте письмо, задайте новый пароль по ссылке и войдите с ним здесь.",
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                return@Column
            }

            // `retryMessage` is shown only in verify mode, above the phone field.
            if (ui.verify) {
                ui.retryMessage?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        color = Magenta700,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                }
            }

            PhoneField(ui.phone, onPhone, enabled = enabled)
            Spacer(Modifier.height(10.dp))

            // Both modes write to the same `ui.email` through `onEmail`. Only the label differs: a
            // new email in verify mode, the profile email otherwise.
            if (ui.verify) {
                PoolField(
                    value = ui.email,
                    onValueChange = onEmail,
                    label = "Новая почта",
                    keyboardType = KeyboardType.Email,
                    enabled = enabled,
                    error = if (ui.emailInvalid) EMAIL_WRONG else null,
                )
                Spacer(Modifier.height(10.dp))
                // The value stays raw digits. The visual transformation only changes how they are
                // displayed, which is why the length checks against PASSPORT_DIGITS and
                // BIRTH_DIGITS work on `ui.passport` and `ui.birth`.
                PoolField(
                    value = ui.passport,
                    onValueChange = onPassport,
                    label = "Паспорт: серия и номер",
                    placeholder = "0000 000000",
                    keyboardType = KeyboardType.Number,
                    enabled = enabled,
                    visualTransformation = PassportMask,
                )
                Spacer(Modifier.height(10.dp))
                PoolField(
                    value = ui.birth,
                    onValueChange = onBirth,
                    label = "Дата рождения ребёнка",
                    placeholder = "ДД.ММ.ГГГГ",
                    keyboardType = KeyboardType.Number,
                    enabled = enabled,
                    error = if (ui.birthMissing) BIRTH_WRONG else null,
                    visualTransformation = BirthMask,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Как в анкете ребёнка",
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            } else {
                PoolField(
                    value = ui.email,
                    onValueChange = onEmail,
                    label = "Почта из профиля",
                    keyboardType = KeyboardType.Email,
                    enabled = enabled,
                    error = if (ui.emailInvalid) EMAIL_WRONG else null,
                )
            }

            // Drawn in both modes, below the fields and above the mode-switch link.
            ForgotProblem(ui)

            Spacer(Modifier.height(4.dp))
            // The link toggles modes: `onBack` leaves verify mode and `onVerify` enters it.
            if (ui.verify) {
                ForgotLink("Назад", onClick = onBack, enabled = enabled)
            } else {
                ForgotLink(
                    text = "Не помню почту или её нет в профиле",
                    onClick = onVerify,
                    enabled = enabled,
                )
            }
        }
    }
}

@Composable
private fun ForgotProblem(ui: ForgotUi) {
    // A local error wins over the server's message. For example, if `error` is null and
    // `found.message` is "X", "X" is shown. Blank text counts as no problem.
    val problem = (ui.error ?: ui.found?.message)?.takeIf { it.isNotBlank() }

    problem?.let {
        Spacer(Modifier.height(8.dp))
        Text(text = it, color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
    }

    // После ответа или ошибки предлагаем позвонить в бассейн.
    if (ui.found != null || ui.error != null) {
        Spacer(Modifier.height(4.dp))
        // The second argument is the number as displayed. The third goes into the `tel:` URI that
        // the call button opens.
        PhoneRow("Бассейн «Волна», касса", "12-34-56", "+70000123456")
        PhoneRow("Бассейн «Волна», второй номер", "765-432", "+70000765432")
    }
}

@Composable
private fun ForgotLink(text: String, onClick: () -> Unit, enabled: Boolean) {
    val spelled = MaterialTheme.typography.labelMedium
    Text(
        text = text,
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(PoolCornerSmall))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 8.dp),
        color = Cyan700,
        style = spelled,
    )
}

/** Цифры даты в виде ДД.ММ.ГГГГ: точки после второй и четвёртой цифры. */
internal fun birthShown(digits: String): String = buildString {
    // A dot goes before the third and fifth digits. For example, "01022015" becomes "01.02.2015"
    // and partial "01022" becomes "01.02.2", with no trailing dot after exactly 2 or 4 digits.
    digits.forEachIndexed { index, char ->
        if (index == 2 || index == 4) append('.')
        append(char)
    }
}

/**
 * ДДММГГГГ → ГГГГ-ММ-ДД; `null`, если цифр не столько или такой даты нет.
 */
internal fun birthForServer(digits: String): String? {
    // The length check must come first, because the substrings below assume exactly 8 characters.
    if (digits.length != BIRTH_DIGITS) return null
    val year = digits.substring(4, 8).toInt()
    // A year such as 1899 returns null before the date is built.
    if (year < 1900) return null // годы раньше 1900 не принимаем

    // The LocalDate constructor throws on an impossible month or day, and `runCatching` turns that
    // into null. For example, "31022015" gives null, while "05032015" builds 2015-03-05, which
    // `toString()` gives as "2015-03-05".
    return runCatching {
        LocalDate(year, digits.substring(2, 4).toInt(), digits.substring(0, 2).toInt())
    }.getOrNull()?.toString()
}

@Composable
private fun PhoneRow(who: String, phone: String, digits: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the leftover width, so the compact call button keeps its own
        // size at the right.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = who, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            Text(text = phone, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
        PoolButton(
            text = "Позвонить",
            onClick = { openUrl("tel:$digits") },
            variant = PoolButtonVariant.Secondary,
            compact = true,
            icon = Res.drawable.ic_phone,
        )
    }
}
