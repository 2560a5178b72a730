package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.phoneForServer

@Composable
private fun EditAthleteDialog(
    name: String,
    birthYear: Int?,
    onSave: (last: String, first: String, middle: String, birthYear: Int?) -> Unit,
    onClose: () -> Unit,
) {
    // remember has no keys, so later changes to name or birthYear do not reset fields that are
    // already open.
    var nm by remember { mutableStateOf(name) }
    var bdy by remember { mutableStateOf(birthYear?.toString() ?: "") }
    // Runs of whitespace collapse, so "A B C D" gives last "A", first "B" and middle "C D". At
    // least two words are needed to save.
    val parts = nm.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    // A blank year is allowed and is saved as null. Otherwise it must parse and lie within
    // 1920..2100.
    val yearOk = bdy.isBlank() || bdy.toIntOrNull()?.let { it in 1920..2100 } == true
    PoolDialog("Карточка ребёнка", onClose, buttons = {
        PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
        PoolButton("Сохранить", onClick = {
            onSave(parts.getOrElse(0) { "" }, parts.getOrElse(1) { "" },
                parts.drop(2).joinToString(" "), bdy.toIntOrNull())
        }, enabled = parts.size >= 2 && yearOk)
    }) {
        PoolField(nm, { nm = it }, "Фамилия, имя, отчество")
        Spacer(Modifier.height(12.dp))
        // Only digits are kept, at most four, so toIntOrNull never overflows, and "19x5" becomes
        // "195".
        PoolField(bdy, { bdy = it.filter { c -> c.isDigit() }.take(4) },
            "Год рождения", keyboardType = KeyboardType.Number)
    }
}

@Composable
fun LoginPhoneDialog(
    who: String,
    current: String,
    family: Boolean,
    busy: Boolean,
    error: String?,
    onSave: (String?) -> Unit,
    onClose: () -> Unit,
) {
    var phone by remember { mutableStateOf("") }
    // Тот же номер, что уже стоит, — сохранять нечего.
    val duplicates = phone.isNotEmpty() && phone == phoneDigits(current)
    // Не закрываем во время занятой операции.
    PoolDialog("Номер для входа: $who", onDismissRequest = { if (!busy) onClose() }, buttons = {
        PoolButton("Отмена", onClose, PoolButtonVariant.Secondary, enabled = !busy)
        PoolButton("Сменить", onClick = { onSave(phoneForServer(phone)) },
            enabled = !busy && phoneComplete(phone) && !duplicates)
    }) {
        // An empty current means there is no login number. The family hint is shown only when one
        // exists.
        if (current.isEmpty()) {
            Text("Сейчас номера нет — спортсмен вообще не сможет войти. "
                + "Сверьте его номер в журнале и внесите здесь.",
                color = TextMuted, fontSize = 13.sp)
        } else {
            Text("Номер этого спортсмена внесён в журнал. "
                + "Если не помните — открыть его можно только там.",
                color = TextMuted, fontSize = 13.sp)
            if (family) Text("Вносить нужно тот самый номер, "
                + "с которого спортсмен пишет в журнале — не подстрочника.",
                color = TextMuted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        PoolField(phone, { phone = it }, phonePlaceholder,
            keyboardType = KeyboardType.Phone)
        // The duplicate warning takes precedence. The error appears only for a complete number
        // that differs from the current one.
        when {
            duplicates -> {
                Spacer(Modifier.height(8.dp))
                Text("Это номер, с которого спортсмен уже заходит", color = Color.Red, fontSize = 14.sp)
            }
            // Пока номер не набран целиком, ошибку не показываем.
            phoneComplete(phone) -> if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = Color.Red, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text("Сохранённый номер входа вернуть на экран никто не может — только сменить. "
            + "Спортсмен получит код в Telegram. Пока номер не подтверждён, клуб по нему "
            + "найти не сможет — а значит, и квотировать.", color = TextMuted, fontSize = 12.sp)
    }
}
