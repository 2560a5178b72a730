/*
 * Shows the owner's staff list, or replaces it in place with a staff card or a new-staff form. Two
 * remembered local values pick the view: a selected member opens the card, a role string opens the
 * form, and the list shows only when both are null. The card wins if both are set. Each subview's
 * back handler and close callback reset only its own value, which returns to the list. The toast
 * host sits outside the `when`, so messages from the view model's state show over whichever view
 * is on screen.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.data.remote.StaffMember

/**
 * «Тренеры» владельца: штат бассейна; строка открывает карточку сотрудника ([OwnerStaffCardScreen]),
 * «+ Тренер» и «+ Администратор» — форму нового сотрудника ([OwnerNewStaffScreen]).
 */
@Composable
fun OwnerStaffScreen(viewModel: OwnerViewModel, onBack: () -> Unit) {
    // Recomposes on each new OwnerState while the lifecycle is at least started; the list, the
    // header count and the toast all read this one snapshot.
    val s by viewModel.state.collectAsStateWithLifecycle()
    var opened by remember { mutableStateOf<StaffMember?>(null) }
    var adding by remember { mutableStateOf<String?>(null) }
    // The delegated `var`s are copied into locals so the `when` branches can smart-cast them to
    // non-null; a delegated property cannot be smart-cast.
    val member = opened
    val role = adding
    when {
        member != null -> {
            // Registered inside the branch so system back closes the card instead of leaving the
            // screen; the list registers the screen's own `onBack` only while it is shown.
            PoolBackHandler { opened = null }
            OwnerStaffCardScreen(viewModel, member) { opened = null }
        }
        role != null -> {
            PoolBackHandler { adding = null }
            OwnerNewStaffScreen(viewModel, role) { adding = null }
        }
        else -> StaffList(s, onBack, { adding = it }, { opened = it })
    }
    // When both are set, the error is shown instead of the notice; `clearMessage` is handed to the
    // host as its dismissal callback.
    PoolToastHost(s.error ?: s.notice, viewModel::clearMessage)
}

/**
 * The header and the two add buttons form one lazy item, followed by one row per staff member. The
 * add buttons pass the role strings "coach" or "admin" up to the form.
 */
@Composable
private fun StaffList(s: OwnerState, onBack: () -> Unit, onAdd: (String) -> Unit, onOpen: (StaffMember) -> Unit) {
    PoolBackHandler(onBack = onBack)
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                // The subtitle is null until the summary has loaded, so the count appears only
                // after that.
                ScreenHeader("Тренеры", s.summary?.let { staffCountText(it) }, onBack)
                FlowRow(
                    Modifier.padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    PoolButton("+ Тренер", { onAdd("coach") }, compact = true)
                    PoolButton("+ Администратор", { onAdd("admin") }, PoolButtonVariant.Secondary, compact = true)
                }
            }
        }
        // Rows are keyed by staff id so each row keeps its state when the list changes; LazyColumn
        // requires these keys to be unique.
        items(s.staff.size, key = { s.staff[it].id }) { i ->
            val member = s.staff[i]
            // The coach entry is matched by id in the summary. It is null for members without a
            // coach entry, or while the summary is not loaded.
            OwnerStaffRow(member, s.summary?.coaches?.firstOrNull { it.id == member.id }) { onOpen(member) }
        }
    }
}
