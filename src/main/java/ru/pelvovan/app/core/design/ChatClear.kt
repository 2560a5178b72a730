package ru.pelvovan.app.core.design

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Label of the destructive confirm button below.
 */
const val CHAT_CLEAR_ACTION = "Убрать у себя"

/**
 * Appended after the first sentence of the dialog text, so it has to read as a standalone
 * sentence.
 */
const val CHAT_CLEAR_WARN = "Уберётся только у вас: у собеседника переписка останется. Вернуть её себе нельзя."

/** Подпись о числе скрытых сообщений; при 0 — что скрывать было нечего. */
fun clearedWords(hidden: Int): String =
    if (hidden > 0) "Скрыто ${plural(hidden, "сообщение", "сообщения", "сообщений")} — только у вас"
    else "Скрывать было нечего: эта переписка у вас уже скрыта"

/**
 * Подтверждение одностороннего сокрытия переписки — «убрать у себя» ([what] — с кем или где переписка).
 *
 *  - [writing] — строка про отправку; если не задана, текст выбирается по [canWrite].
 *  - [after] — необязательный дополнительный абзац в конце.
 */
@Composable
fun ChatClearDialog(
    what: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    after: String? = null,
    canWrite: Boolean = true,
    writing: String? = null,
) = PoolDialog(
    title = "Убрать переписку у себя?",
    onDismiss = onDismiss,
    actions = {
        PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
        PoolButton(CHAT_CLEAR_ACTION, onConfirm, destructive = true)
    },
) {
    Text(
        "Все сообщения $what пропадут с вашего экрана. $CHAT_CLEAR_WARN",
        color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
    )
    Spacer(Modifier.height(8.dp))
    // A non-null writing replaces both canWrite texts; canWrite only matters when writing is null.
    Text(
        writing ?: if (canWrite) {
            "Писать сюда можно и дальше: новые сообщения увидите оба."
        } else {
            "Писать сюда сейчас всё равно нельзя, и уборка тут ни при чём: ребёнка нет в этой группе или у группы нет тренера. Появится тренер — переписка снова откроется, и новое вы увидите."
        },
        color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
    )
    // Only a null after skips the extra paragraph and its 8 dp gap, so no trailing space is left.
    after?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
    }
}
