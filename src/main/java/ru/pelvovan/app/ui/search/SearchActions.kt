/*
 * Opens account dialogs from search results and drives them from the state of
 * SearchActionsViewModel. searchActions builds that model with the pool's api. SearchActionHost
 * collects its state: `target` picks the dialog, `temp` swaps the reset confirmation for the
 * temporary-password view, and `changed` fires a toast and a callback. The dialogs' buttons call
 * back into the model (reset, changePhone, close), which updates the state the host reads.
 */
package ru.pelvovan.app.ui.search

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.ui.admin.LoginPhoneDialog
import ru.pelvovan.app.ui.admin.TempPasswordDialog

/** Сценарии аккаунта, которые можно запустить из выдачи поиска:
 *  сброс пароля и смена телефона. */
internal val ACCOUNT_ACTIONS = setOf("password_reset", "phone_change")

/** ViewModel действий поиска — через pool-контейнер, чтобы у неё был `api`. */
@Composable
internal fun searchActions(): SearchActionsViewModel {
    // The initializer runs only when no instance exists yet for the current ViewModelStoreOwner,
    // so the pool read on first creation is the one the model keeps.
    val pool = LocalPool.current
    return viewModel(factory = viewModelFactory { initializer { SearchActionsViewModel(pool.api) } })
}

/** Хост сценария аккаунта: по `target` из состояния модели показывает нужный диалог.
 *  `consumeChanged()` делает тост о смене телефона однократным. */
@Composable
internal fun SearchActionHost(
    actions: SearchActionsViewModel,
    toast: (String) -> Unit,
    onPhoneChanged: (String) -> Unit = {},
    onReset: () -> Unit = {},
) {
    // Each new state emitted while the lifecycle is at least STARTED recomposes the host.
    val state by actions.state.collectAsStateWithLifecycle()
    val changed = state.changed
    // This effect sits before the early return below, so it still runs when no dialog is open. It
    // restarts whenever `changed` changes, and a null value does nothing. The toast and callback
    // fire first, then consumeChanged is called.
    LaunchedEffect(changed) {
        state.changed?.let {
            toast(it.text)
            // Обновляем экран поиска на новый телефон этого человека.
            onPhoneChanged(it.phone)
            actions.consumeChanged()
        }
    }

    // Without a target, nothing further is drawn.
    val target = state.target ?: return
    val who = target.name?.takeIf { it.isNotBlank() } ?: "этот человек"
    // The branches match the strings in ACCOUNT_ACTIONS; any other action is closed at once by the
    // else branch.
    when (target.action) {
        "password_reset" -> {
            val temp = state.temp
            // The name comes from temp.user, or else from the target; the phone comes from
            // temp.user, or else from state.phone. Null or blank parts are dropped, so the text
            // may be a name, a phone, both joined by ", ", or empty. Closing calls close before
            // onReset.
            if (temp != null) {
                // Временный пароль уже получен — показываем его.
                TempPasswordDialog(
                    whose = listOfNotNull(
                        temp.user?.name?.takeIf { it.isNotBlank() } ?: target.name?.takeIf { it.isNotBlank() },
                        (temp.user?.phone ?: state.phone).takeIf { it.isNotBlank() }?.let { formatPhone(it) },
                    ).joinToString(", "),
                    password = temp.password,
                    onClose = { actions.close(); onReset() },
                )
            } else {
                // The dialog uses staff wording only when target.kind is exactly "staff".
                ResetPasswordDialog(
                    who = who,
                    staff = target.kind == "staff",
                    busy = state.busy,
                    error = state.error,
                    onReset = actions::reset,
                    onClose = actions::close,
                )
            }
        }
        "phone_change" -> {
            // Номер подставляется в форме 7XXXXXXXXXX, только если в нём ровно 10 цифр.
            val master = state.phone.takeIf { phoneDigits(it).length == 10 }?.let { "7" + phoneDigits(it) }.orEmpty()
            // `initialPhone` is empty unless exactly 10 digits were found. For example, "(912)
            // 345-67-89" becomes "79123456789". The `family` flag is always false here.
            LoginPhoneDialog(
                who = who,
                current = master,
                family = false,
                busy = state.busy,
                error = state.error,
                onSave = { phone -> phone?.let(actions::changePhone) },
                onClose = actions::close,
            )
        }
        // Прочие действия диалога не имеют — просто закрываем сценарий.
        else -> LaunchedEffect(target) { actions.close() }
    }
}

/** Подтверждение сброса пароля; текст зависит от того, сотрудник это или нет. */
@Composable
private fun ResetPasswordDialog(
    who: String,
    staff: Boolean,
    busy: Boolean,
    error: String?,
    onReset: () -> Unit,
    onClose: () -> Unit,
) {
    // While busy, tapping outside is ignored and both buttons are disabled, so the dialog cannot
    // be closed or reset twice until the request ends.
    PoolDialog(
        title = "Сбросить пароль: $who",
        onDismiss = { if (!busy) onClose() },
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
            PoolButton("Сбросить пароль", onReset, variant = PoolButtonVariant.Primary, enabled = !busy)
        },
    ) {
        // Staff accounts get a different explanation; for others, the text notes that only this
        // person's password changes.
        Text(
            if (staff) {
                "Это учётная запись сотрудника: сбрасывается его пароль для кабинета и приложения."
            } else {
                "Кабинет и приложение открывает этим паролем $who. " +
                    "У других взрослых семьи свои пароли, их это не тронет."
            },
            color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Человек выйдет из кабинета и из приложения на всех устройствах, " +
                "а старый пароль работать перестанет. " +
                "Сразу после сброса появится временный пароль — продиктуйте его по телефону. " +
                "Показан он будет один раз.",
            color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        // A null or blank error shows neither the spacer nor the message.
        error?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
    }
}
