package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.ClientMonth
import ru.pelvovan.app.data.remote.FamilyMember

// Action buttons of an athlete card; each one opens its dialog.
@Composable
private fun FlowRowScope.athleteActionButtonContent(
    member: FamilyMember?,
    card: AthleteCard,
    model: AdminViewModel,
    allowLift: Boolean,
    edit: MutableState<Boolean>,
    one: MutableState<Boolean>,
    unlink: MutableState<Boolean>,
    transfer: MutableState<Boolean>,
    adminState: State<AdminState>,
    reset: MutableState<Boolean>,
    change: MutableState<Boolean>,
    admission: MutableState<Boolean>,
    clearHistory: MutableState<Boolean>,
    removeFromPool: MutableState<Boolean>
) {
    PoolButton("Изменить", { edit.value = true }, PoolButtonVariant.Secondary, false, false, true, false, null, null, 0)
    // These actions act on a family member, so they appear only when one is given.
    if (member != null) {
        PoolButton("Одна семья с…", { one.value = true }, PoolButtonVariant.Secondary, false, false, true, false, null, null, 0)
        // Shown only when the card has family links, since otherwise there is nothing to unlink.
        if (card.family.isNotEmpty()) PoolButton("Разъединить", { unlink.value = true }, PoolButtonVariant.Ghost, true, false, true, false, null, null, 0)
        PoolButton("Перенести к другому родителю", { transfer.value = true }, PoolButtonVariant.Secondary, false, false, true, false, null, null, 0)
        // The signed-in admin cannot reset their own password or login phone here.
        if (adminState.value.me?.id != member.id) {
            // The fifth argument is false while a password reset is in progress.
            PoolButton("Сбросить пароль", { reset.value = true }, PoolButtonVariant.Secondary, false, !adminState.value.resettingPassword, true, false, null, null, 0)
            // The previous login-phone error is cleared before the dialog opens, so it starts
            // without an error from an earlier attempt. The fifth argument is false while a phone
            // change is in progress.
            PoolButton("Сменить номер", { model.clearLoginPhoneError(); change.value = true }, PoolButtonVariant.Secondary, false, !adminState.value.changingLoginPhone, true, false, null, null, 0)
        }
    }
    if (allowLift) PoolButton("Снять допуск", { admission.value = true }, PoolButtonVariant.Ghost, true, false, true, false, null, null, 0)
    PoolButton("Очистить историю", { clearHistory.value = true }, PoolButtonVariant.Ghost, true, false, true, false, null, null, 0)
    PoolButton("Убрать из бассейна", { removeFromPool.value = true }, PoolButtonVariant.Ghost, true, false, true, false, null, null, 0)
}

// Card of an archived athlete: a subtitle line of number, birth year and archive mark, then the list content.
@Composable
private fun ArchivedCard(
    card: AthleteCard,
    onBack: () -> Unit,
    onRestore: () -> Unit,
    onDocuments: () -> Unit,
    onReview: (ClientMonth) -> Boolean
) {
    val athlete = card.athlete
    val ownerClosed = athlete.ownerClosed
    // listOfNotNull drops null parts, so a missing birth year leaves out that segment and its " ·
    // " separator.
    val subtitle = listOfNotNull(
        athlete.accountNo.kidNoText(),
        athlete.birthYear?.let { "$it г. р." },
        "в архиве",
    ).joinToString(" · ")
    LazyColumn(Modifier.fillMaxWidth()) {
        // The LazyColumn scope is passed in as the last argument.
        archivedCardContent(card, athlete, subtitle, onBack, ownerClosed, onRestore, onDocuments, onReview, this)
    }
}
