package ru.pelvovan.app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolTextArea
import ru.pelvovan.app.core.design.PoolTheme
import ru.pelvovan.app.core.design.PoolType
import ru.pelvovan.app.core.design.plural

@Composable
private fun SupportWriteDialog(
    model: SupportViewModel,
    state: SupportState,
    broadcast: String,
    onClose: () -> Unit,
) {
    var text by remember { mutableStateOf("") }
    // Runs once each time the dialog enters composition.
    LaunchedEffect(Unit) { model.loadRecipients() }
    // Clears the shared written flag before closing; if it stayed true, the next time this dialog
    // opened it would close at once.
    LaunchedEffect(state.written) {
        if (state.written) {
            model.writeClosed()
            onClose()
        }
    }

    val counts = state.recipients?.counts
    // Any value other than "admins" or "clients" addresses coaches. Meta stays null until counts
    // arrive, and the count line is then hidden.
    val (label, meta) = when (broadcast) {
        "admins" -> "всем администраторам" to counts?.let { "${it.admins} чел." }
        "clients" -> "всем клиентам" to counts?.clients?.let { "${plural(it, "семья", "семьи", "семей")} с детьми" }
        else -> "всем тренерам" to counts?.let { "${it.coaches} чел." }
    }

    // Tapping outside or pressing back is ignored while a send is in progress.
    PoolDialog(
        title = "Написать $label",
        onDismissRequest = { if (!state.writing) onClose() },
        actions = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PoolButton(text = "Отмена", onClick = onClose, variant = PoolButtonVariant.Ghost)
                // A client broadcast stays disabled until recipient counts load with a clients
                // value.
                PoolButton(
                    text = "Отправить",
                    onClick = { model.write(broadcast, null, text) },
                    enabled = text.isNotBlank() && !state.writing &&
                        !(broadcast == "clients" && counts?.clients == null),
                )
            }
        },
    ) {
        if (meta != null) {
            Text(meta, style = PoolType.bodySm, color = PoolTheme.colors.inkSub)
            Spacer(Modifier.height(10.dp))
        }
        Text(
            "Ответ придёт как обычное сообщение — в чате или рядом с тем, кому получится ответить.",
            style = PoolType.bodySm,
            color = PoolTheme.colors.inkMute,
        )
        Spacer(Modifier.height(10.dp))
        PoolTextArea(
            value = text,
            onValueChange = { text = it },
            placeholder = "Что написать всем…",
            rows = 5,
        )
    }
}
