package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.FamilyMember

@Composable
fun ColumnScope.FamilyLeaveNote(athleteName: String, card: AthleteCard) {
    // familyNote can give null, and the text then shows empty parentheses.
    val otherName = familyNote(card.family)
    Text(
        "$athleteName выйдет из семьи (сейчас ${otherName ?: ""}). Цена «за второго» будет считаться только по детям этой учётной записи — квитанции за текущий месяц пересчитаются.",
        color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
    )
}

fun changeOwner(
    model: AdminViewModel, card: AthleteCard,
    showOwnerDialog: MutableState<Boolean>, other: ClientRow,
) {
    model.changeOwner(card.athlete.id, other)
    showOwnerDialog.value = false
}

@Composable
fun ResetPasswordButtons(
    model: AdminViewModel, member: FamilyMember,
    showResetPassword: MutableState<Boolean>, state: State<AdminState>,
) {
    PoolButton("Отмена", { showResetPassword.value = false }, variant = PoolButtonVariant.Secondary)
    // Disabled while resettingPassword is set, so a reset already in progress cannot be started
    // again.
    PoolButton(
        "Сбросить пароль", { model.resetPassword(member.id); showResetPassword.value = false },
        destructive = true,
        enabled = !state.value.resettingPassword,
    )
}

fun changeLoginPhone(
    model: AdminViewModel, card: AthleteCard, member: FamilyMember,
    showLoginPhone: MutableState<Boolean>, newLoginPhone: String,
) {
    // The dialog closes only when the model calls this callback, not right after the request
    // starts. Unlike the other actions here, it stays open while the change is pending.
    model.changeLoginPhone(card.athlete.id, member.id, newLoginPhone) {
        showLoginPhone.value = false
    }
}

fun dismissLoginPhoneDialog(model: AdminViewModel, showLoginPhone: MutableState<Boolean>) {
    // Clears the phone error along with hiding the dialog, so reopening it does not show the last
    // attempt's message.
    showLoginPhone.value = false; model.clearLoginPhoneError()
}

@Composable
fun RestoreAthleteButtons(
    model: AdminViewModel, card: AthleteCard, showRestore: MutableState<Boolean>,
) {
    PoolButton("Отмена", { showRestore.value = false }, variant = PoolButtonVariant.Secondary)
    PoolButton(
        "Вернуть", {
            model.restoreAthlete(card.athlete.id); showRestore.value = false
        },
    )
}
