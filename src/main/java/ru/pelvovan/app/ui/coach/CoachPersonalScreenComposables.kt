/*
 * Renders the step where a coach links a partner service with a key, pulls its personal-training
 * records on demand, or unlinks it after a confirmation dialog. PartnerKeyStep reads
 * CoachPersonalViewModel state and picks one of three branches: load error, connected, or key
 * entry. User actions go back through connect, disconnect, CoachPersonalSyncAction and
 * clearMessage. The typed key and the dialog flag are local Compose state.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.SectionKicker

import ru.pelvovan.app.core.design.Ink

/**
 * Body of the disconnect dialog. It warns that the partner's records will stop showing and must
 * then be confirmed in the partner service, and that reconnecting needs the key pasted again.
 */
private val personalTrainingsNote: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "«Персональные тренировки» перестанут показывать записи из «Заботы», подтверждать их придётся в самой «Заботе». Подключить снова можно здесь же, вставив ключ.",
        color = Ink,
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )
}

/**
 * Шаг «ключ партнёра» на экране календаря: подключить «Заботу» ключом, забрать записи сейчас,
 * отключить (с подтверждением).
 */
@Composable
internal fun PartnerKeyStep(viewModel: CoachPersonalViewModel) {
    // collectAsStateWithLifecycle stops collecting while the screen's lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the half-typed key across configuration changes, where plain remember
    // would lose it.
    var key by rememberSaveable { mutableStateOf("") }
    // Plain remember, so the confirmation flag is not saved and the dialog closes on recreation.
    var confirmOff by remember { mutableStateOf(false) }
    val data = state.data
    SectionKicker("4. Персональные тренировки из «Заботы»")
    // Branch order matters because the error text shows only while no data has loaded. Once data
    // exists, a failure falls through to the connected or key-entry branch. If data and failed are
    // both null, the key-entry form shows.
    when {
        data == null && state.failed != null ->
            Text(state.failed ?: "", color = Magenta700, fontSize = 14.sp, lineHeight = 19.sp)
        data?.connected == true -> {
            Text(
                "«Забота» подключена: записи приходят сами раз в ${data.syncEveryMin} мин.",
                color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
            )
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PoolButton(
                    "Обновить сейчас", remember(viewModel) { CoachPersonalSyncAction(viewModel) },
                    enabled = !state.busy, compact = true,
                )
                PoolButton(
                    "Отключить", { confirmOff = true },
                    variant = PoolButtonVariant.Ghost, destructive = true, enabled = !state.busy, compact = true,
                )
            }
        }
        else -> {
            Text(
                "Ведёте персональные тренировки в «Заботе»? Вставьте ключ из её кабинета — записи появятся здесь.",
                color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
            )
            // The input is trimmed on every change, so a pasted " abc " is stored as "abc" before
            // connect sees it.
            PoolField(key, { key = it.trim() }, label = "Ключ «Заботы»", enabled = !state.busy)
            PoolButton(
                if (state.busy) "Подключаем…" else "Подключить", { viewModel.connect(key) },
                modifier = Modifier.padding(top = 8.dp), enabled = !state.busy && key.isNotBlank(), compact = true,
            )
        }
    }
    // Placed outside the when, so an open dialog stays up even if the state moves to another
    // branch.
    if (confirmOff) {
        PoolDialog(
            "Отключить «Заботу»?",
            { confirmOff = false },
            {
                PoolButton("Отмена", { confirmOff = false }, PoolButtonVariant.Secondary)
                PoolButton("Отключить", { viewModel.disconnect(); confirmOff = false }, destructive = true)
            },
            personalTrainingsNote,
        )
    }
    // Composed on every pass and given clearMessage as its callback for the current message.
    PoolToastHost(state.message, viewModel::clearMessage)
}
