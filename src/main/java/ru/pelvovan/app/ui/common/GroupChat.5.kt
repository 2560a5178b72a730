package ru.pelvovan.app.ui.common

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Magenta
import ru.pelvovan.app.core.design.Neutral700

@Composable
fun WriteAllGroupsDialog(viewModel: GroupChatViewModel, state: GroupChatState, onClose: () -> Unit) {
    var text by remember { mutableStateOf("") }
    // Clear the input and close once the message has gone out to all groups.
    LaunchedEffect(state.sentToAll) { if (state.sentToAll != null) { text = ""; onClose() } }
    // The plural title appears only with more than one group. Zero or one group gives the
    // singular.
    val label = if (state.groups.size > 1) "Всем группам" else "Группе"
    // Each group shows its label when that is non-blank, otherwise its group name in «» quotes,
    // joined by "; ". For example, a group labelled "Младшие" and an unlabelled group named "А"
    // give "Младшие; «А»".
    val list = state.groups.joinToString("; ") { c -> c.label?.takeIf { it.isNotBlank() } ?: "«${c.groupName}»" }
    // Outside dismissal is ignored while a send is in progress.
    PoolDialog(
        title = label,
        onDismiss = { if (!state.sending) onClose() },
        content = {
            Text(
                "Сообщение уйдёт в чат каждой группы: $list. Родители получат уведомление и смогут ответить в чате своей группы.",
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(10.dp))
            PoolField(
                text, { text = it }, placeholder = "Например: в субботу тренировок не будет",
                singleLine = false, minLines = 3,
            )
            state.error?.let { Text(it, color = Magenta, fontSize = 13.sp, lineHeight = 17.sp) }
        },
        buttons = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Ghost)
                // Sending is allowed only with non-blank text and while no send is in progress, so
                // repeated taps cannot send the message twice. The text is passed untrimmed.
                PoolButton(
                    "Отправить", onClick = { viewModel.sendToAll(text) },
                    enabled = text.isNotBlank() && !state.sending,
                )
            }
        },
    )
}
