package ru.pelvovan.app.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.RefreshOnReturn
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolCorner
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan300
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.MaxBotProfile
import ru.pelvovan.app.data.remote.MaxBotState

/** Where an admin stands with MAX; `null` = not reachable, so no prompt at all. */
private fun step(ui: MaxBotUi): MaxBotStep? {
    // A missing state and a state reported as unavailable both hide every MAX prompt, so an admin
    // never sees a connect button that cannot work.
    val bot = ui.bot?.takeIf { it.available } ?: return null
    // The order matters: an account that is on outranks one that is merely linked, and once
    // linked, a pending start link no longer shows.
    return when {
        bot.on -> MaxBotStep.On
        bot.linked -> MaxBotStep.Confirm
        ui.startUrl != null -> MaxBotStep.Start
        else -> MaxBotStep.Connect
    }
}

/** Many MAX accounts, or the single account still reported in the old shape. */
private fun profiles(state: MaxBotState): List<MaxBotProfile> =
    state.bots ?: if (state.linked) listOf(MaxBotProfile(on = state.on)) else emptyList()

// The state after dropping one account: linked and on follow the accounts that remain.
internal fun MaxBotState.without(profile: MaxBotProfile): MaxBotState {
    // When `bots` is null (the old single-account shape), `remaining` is null too, so linked and
    // on both become false. Every entry sharing the dropped id goes at once.
    val remaining = bots?.filter { it.id != profile.id }
    return copy(
        linked = remaining?.isNotEmpty() ?: false,
        on = remaining?.any { it.on } ?: false,
        bots = remaining,
    )
}

private fun title(profile: MaxBotProfile): String = when {
    // A blank or missing name falls back to the generic step title, chosen by whether this account
    // is on.
    profile.name.isNullOrBlank() -> MaxBotStep.On.title.takeIf { profile.on } ?: MaxBotStep.Confirm.title
    profile.on -> "MAX-бот: ${profile.name}"
    else -> "MAX-бот: ${profile.name} — нажмите в боте «Да, присылать»"
}

/**
 * The admin's home-screen prompt for MAX notifications. Nothing when MAX isn't
 * available, once the bot is on, or after the bar was hidden with ✕.
 */
@Composable
fun MaxBotHomeBar() {
    val pool = LocalPool.current
    // `viewModel()` without a key returns one instance per class per owner, so the bar and the
    // profile row share state when they live under the same owner.
    val model: MaxBotViewModel = viewModel(factory = viewModelFactory {
        initializer { MaxBotViewModel(pool.api, pool.session) }
    })
    val ui by model.state.collectAsState()
    // Runs once each time the composable enters composition; `RefreshOnReturn` covers coming back
    // later.
    LaunchedEffect(Unit) { model.load() }
    // Back on screen: re-fetch the state.
    RefreshOnReturn(model::load)

    // Each check returns before anything is laid out, so a hidden bar takes no space or padding at
    // all.
    val step = step(ui) ?: return      // MAX not reachable
    if (step == MaxBotStep.On) return  // connected — no prompt
    if (ui.barHidden) return           // dismissed
    // One shape for both clip and border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(PoolCorner)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(shape)
            .background(Cyan100)
            .border(1.dp, Cyan300, shape)
            .padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f).padding(top = 6.dp)) {
            Text(step.title, color = Ink, fontSize = 14.5.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            when (step) {
                MaxBotStep.Start -> PoolButton("Открыть MAX", { ui.startUrl?.let(::openUrl) }, compact = true)
                // With no usable bot link, the Confirm step shows its title alone, with no button.
                MaxBotStep.Confirm -> ui.bot?.botUrl?.takeIf { it.isNotBlank() }
                    ?.let { url -> PoolButton("Открыть бота", { openUrl(url) }, compact = true) }
                else -> PoolButton("Подключить MAX-бота", model::connect, enabled = !ui.busy, compact = true)
            }
        }
        // Dismiss: hides the bar only; it doesn't disconnect anything.
        Box(
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .clickable(onClickLabel = "Скрыть", role = Role.Button, onClick = model::hideBar),
            contentAlignment = Alignment.Center,
        ) {
            Text("✕", color = Neutral700, fontSize = 16.sp)
        }
    }
}

/**
 * The MAX accounts linked to this profile, one entry each with its own disconnect,
 * followed by a row to open MAX or link an account.
 */
@Composable
fun MaxBotProfileRow() {
    val pool = LocalPool.current
    val model: MaxBotViewModel = viewModel(factory = viewModelFactory {
        initializer { MaxBotViewModel(pool.api, pool.session) }
    })
    val ui by model.state.collectAsState()
    // The account waiting for confirmation in the disconnect dialog; null means no dialog.
    var unlink by remember { mutableStateOf<MaxBotProfile?>(null) }
    LaunchedEffect(Unit) { model.load() }
    RefreshOnReturn(model::load)

    // If MAX becomes unavailable, the whole block disappears, including an open dialog. `unlink`
    // keeps its value and shows again when MAX returns.
    val bot = ui.bot?.takeIf { it.available } ?: return
    val accounts = profiles(bot)
    unlink?.let { profile ->
        val name = profile.name?.takeIf { it.isNotBlank() }?.let { "Отключить MAX-бота: $it?" }
            ?: "Отключить сообщения бассейна в MAX?"
        PoolDialog(
            name, { unlink = null },
            actions = {
                PoolButton("Отмена", { unlink = null }, PoolButtonVariant.Secondary)
                PoolButton("Отключить", {
                    // Clear the pending account before disconnecting, so the dialog closes even if
                    // the disconnect fails.
                    unlink = null
                    model.disconnect(profile)
                })
            },
        ) {
            Text(
                "В MAX будет написано. Это не придёт клиентам: что увидят они и сколько их "
            )
        }
    }
    Column(Modifier.fillMaxWidth().poolBlock(), verticalArrangement = Arrangement.Top) {
        accounts.forEach { profile ->
            // One entry per account: its bot while unconfirmed, and a disconnect button.
            MaxBotEntry(title(profile)) {
                // Not yet confirmed: offer the bot's chat to confirm in.
                if (!profile.on) {
                    // The bot link comes from the shared state, not the account, so every
                    // unconfirmed account opens the same chat.
                    bot.botUrl?.takeIf { it.isNotBlank() }
                        ?.let { url ->
                            PoolButton("Открыть бота", { openUrl(url) }, PoolButtonVariant.Secondary, compact = true)
                        }
                }
                PoolButton(
                    "Отключить", { unlink = profile },
                    if (profile.on) PoolButtonVariant.Secondary else PoolButtonVariant.Ghost,
                    enabled = !ui.busy,
                    compact = true,
                )
            }
            Spacer(Modifier.height(12.dp))
        }
        // The add-row: open MAX while a start link is pending, otherwise connect; beside
        // existing accounts the connect button is secondary.
        ui.startUrl?.let { url ->
            MaxBotEntry(MaxBotStep.Start.title) {
                PoolButton("Открыть MAX", { openUrl(url) }, compact = true)
            }
        } ?: if (accounts.isNotEmpty()) {
            MaxBotEntry(null) {
                PoolButton(
                    "Подключить ещё MAX", model::connect, PoolButtonVariant.Secondary,
                    enabled = !ui.busy, compact = true,
                )
            }
        } else {
            MaxBotEntry(MaxBotStep.Connect.title) {
                PoolButton("Подключить MAX-бота", model::connect, enabled = !ui.busy, compact = true)
            }
        }
    }
}

/** A step's line above a row that may wrap onto the next — or stand without one. */
@Composable
private fun MaxBotEntry(title: String?, buttons: @Composable () -> Unit) {
    if (title != null) {
        Text(title, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        Spacer(Modifier.height(6.dp))
    }
    // Buttons wrap onto a new line instead of squeezing when the width runs out.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        buttons()
    }
}
