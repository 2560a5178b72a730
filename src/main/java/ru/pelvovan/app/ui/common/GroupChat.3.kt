package ru.pelvovan.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolCorner
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.savedWhen
import ru.pelvovan.app.core.design.Surface
import ru.pelvovan.app.data.remote.GroupChatMessage

// Author-name colour for group members who are not parents.
private val GroupColor = Color(0xFF00897B)

private fun groupChatScreenInput(state: MutableState<String>): String {
    return state.value
}
private fun groupChatScreenMessage(state: MutableState<GroupChatMessage?>): GroupChatMessage? {
    return state.value
}
private fun onGroupChatInputChanged(
    model: GroupChatViewModel,
    input: MutableState<String>,
    state: State<GroupChatState>,
    value: String,
) {
    setGroupChatScreenInput(input, value)
    // The model is called only when an error is showing, so ordinary typing makes no extra calls.
    if (groupChatScreenState(state).error != null) model.clearError()
}

private fun sendGroupChatMessage(model: GroupChatViewModel, input: MutableState<String>) {
    model.send(groupChatScreenInput(input))
}

private fun removeGroupChatMessage(
    model: GroupChatViewModel,
    message: GroupChatMessage,
    actionMessage: MutableState<GroupChatMessage?>,
) {
    model.remove(message.id)
    // Clearing the selected message closes the action row once removal has been requested.
    setGroupChatScreenMessage(actionMessage, null)
}

@Composable
private fun groupChatMessageActions(
    model: GroupChatViewModel,
    message: GroupChatMessage,
    actionMessage: MutableState<GroupChatMessage?>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ){
        PoolButton(
            text = "Отмена",
            onClick = { setGroupChatScreenMessage(actionMessage, null) },
            variant = PoolButtonVariant.Ghost
        )
        PoolButton(text = "Убрать", onClick = { removeGroupChatMessage(model, message, actionMessage) })
    }
}

@Composable
internal fun GroupBubble(message: GroupChatMessage, onLongPress: () -> Unit) {
    val mine = message.mine
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = PoolScreenPadding),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // The bubble is capped at 84% of the row, and wrapContentWidth pins shorter bubbles to the
        // sender's side within that cap. A tap does nothing; only a long press calls onLongPress.
        Column(
            Modifier
                .fillMaxWidth(0.84f)
                .wrapContentWidth(if (mine) Alignment.End else Alignment.Start)
                .clip(RoundedCornerShape(PoolCorner))
                .background(if (mine) Cyan100 else Surface)
                .combinedClickable(onClick = {}, onLongClick = onLongPress)
                .padding(12.dp, 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The author line is shown only on other people's messages.
            if (!mine) {
                // Coach and staff get a fixed role label. Any other role, parents included, lists
                // their kids, so kids [A, B] gives " · A, B". With no kids there is no suffix at
                // all.
                val role = when (message.authorRole) {
                    "coach" -> " · тренер"
                    "staff" -> " · администрация"
                    else -> if (message.kids.isEmpty()) "" else " · ${message.kids.joinToString(", ")}"
                }
                // Only the "parent" role is drawn in cyan700. Every other role, known or not, uses
                // GroupColor.
                Text(
                    text = message.authorName + role,
                    color = if (message.authorRole == "parent") Cyan700 else GroupColor,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 16.sp,
                )
            }
            // Null or blank context adds no line, so no empty gap appears.
            message.context?.takeIf { it.isNotBlank() }?.let { context ->
                Text(text = context, color = Neutral700, fontSize = 12.sp, lineHeight = 16.sp)
            }
            Text(
                text = message.body,
                color = Ink,
                fontSize = 15.sp,
                lineHeight = 20.sp,
            )
            // The timestamp sits at the bubble's right edge whichever side the bubble is on.
            Text(
                text = savedWhen(message.createdAt),
                modifier = Modifier.align(Alignment.End),
                color = Neutral700,
                fontSize = 11.5.sp,
                lineHeight = 14.sp,
            )
        }
    }
}
