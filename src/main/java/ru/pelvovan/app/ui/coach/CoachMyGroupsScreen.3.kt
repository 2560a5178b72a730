package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember

/** Передаёт обработчику строки группы вид действия и id участника. */
private fun invokeForMember(function: (String, String) -> Boolean, member: GroupMember, kind: String): Boolean =
    function(kind, member.id)

/**
 * CapacityDialog — простая форма: одно число (сколько детей помещается). Остальная
 * загрузка группы (сколько сейчас записано) показана подписью — без сложных полей.
 */
@Composable
fun CapacityDialog(group: Group, onSave: (Int) -> Unit, onClose: () -> Unit) {
    // Remembered without a key, so the text is seeded from group.capacity once and keeps the
    // user's edits across recompositions, even if a different group is passed in later.
    var text by remember { mutableStateOf(group.capacity.toString()) }
    val value = text.toIntOrNull()
    // Save is disabled for an empty field, "0" or 61–99. An empty field shows no error text, only
    // a disabled button, while "75" shows "От 1 до 60".
    val canSave = value != null && value in 1..60

    PoolDialog(
        title = "Наполняемость",
        onDismiss = onClose,
        footer = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Сохранить", onClick = { value?.let(onSave) }, enabled = canSave)
        },
    ) {
        Text(
            "${group.name} · записано ${group.enrolled}",
            color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Digits are kept before the first two are taken, so pasting "1a2b3" yields "12".
        PoolField(
            value = text,
            // фильтруем ввод и ограничиваем двухзначным числом — поле для «сколько детей»
            onValueChange = { raw -> text = raw.filter(Char::isDigit).take(2) },
            label = "Сколько детей помещается",
            keyboardType = KeyboardType.Number,
            error = if (text.isNotEmpty() && !canSave) "От 1 до 60" else null,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Новое число сразу действует на все будущие тренировки группы. " +
                "Меньше записанных — никого не снимем, просто не будем брать новых.",
            color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
        )
    }
}
